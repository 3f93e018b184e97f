/*
 * Shows the phone controller's most important call and offers answer and end buttons. Each
 * calls-API callback posts render to the UI thread, and render reads the call afresh and finishes
 * the screen when none is left. The calls listener lives from onStart to onStop. The local kill
 * receiver lives from onCreate to onDestroy. onStart, onStop and render check
 * Controllers.isDestroyed() before they touch the controller.
 */
package com.lanvino.voip.ui.call;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.phone.callsapi.CallInfo;
import com.lanvino.common.controller.phone.callsapi.CallsApiAdapter;
import com.lanvino.common.controller.phone.callsapi.ICallsApiListener;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;

/**
 * The call screen the VoIP service opens: the most important call's party and state, with answer
 * (for a ringing call) and end. Closes when the calls are over or the service asks it to.
 */
public class CallActivity extends AppCompatActivity {

	private static final String TAG = "CallActivity";
	/**
	 * The receiver is registered only with LocalBroadcastManager, so only broadcasts sent within
	 * this process close the screen.
	 */
	private static final String ACTION_KILL_CALL_ACTIVITY = "ACTION_KILL_CALL_ACTIVITY";

	private TextView mRemote;
	private TextView mState;
	private View mAnswer;
	/**
	 * This is the call last rendered, and endCall acts on it; it can lag the controller until the
	 * next render.
	 */
	@Nullable
	private CallInfo mCall;

	private final BroadcastReceiver mKillReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "closing on " + intent.getAction());
			finish();
		}
	};

	/**
	 * Each callback ignores its argument and re-renders from the current most important call, on
	 * the UI thread because render touches views.
	 */
	private final ICallsApiListener mCallsListener = new CallsApiAdapter() {
		@Override
		public void onActiveCallChanged(@NonNull CallInfo call) {
			runOnUiThread(CallActivity.this::render);
		}

		@Override
		public void onCallUpdated(@NonNull CallInfo call) {
			runOnUiThread(CallActivity.this::render);
		}

		@Override
		public void onNewCall(@NonNull CallInfo call, boolean initial) {
			runOnUiThread(CallActivity.this::render);
		}

		@Override
		public void onCallEnded(@NonNull CallInfo call, boolean lastCall) {
			runOnUiThread(CallActivity.this::render);
		}
	};

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.call_screen);
		mRemote = findViewById(R.id.call_remote);
		mState = findViewById(R.id.call_state);
		mAnswer = findViewById(R.id.call_answer);
		// answer() takes no call id, unlike the end button, which uses mCall's id.
		mAnswer.setOnClickListener(v -> phone().getCallsApi().answer());
		findViewById(R.id.call_end).setOnClickListener(v -> endCall());
		// The receiver is registered here and unregistered in onDestroy, so a kill broadcast also
		// closes a stopped screen.
		LocalBroadcastManager.getInstance(this).registerReceiver(mKillReceiver,
				new IntentFilter(ACTION_KILL_CALL_ACTIVITY));
		Log.d(TAG, "opened from " + getIntent().getStringExtra("CALL_ACTIVITY_ORIGIN"));
	}

	@Override
	protected void onStart() {
		super.onStart();
		// With the controllers destroyed, the screen closes at once without adding the listener or
		// rendering.
		if (Controllers.isDestroyed()) {
			finish();
			return;
		}
		// The listener is added before the first render, so a change just after that render still
		// triggers another one.
		phone().getCallsApi().addListener(mCallsListener);
		render();
	}

	@Override
	protected void onStop() {
		// This mirrors onStart: the controller is touched only while it is not destroyed.
		if (!Controllers.isDestroyed()) {
			phone().getCallsApi().removeListener(mCallsListener);
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mKillReceiver);
		super.onDestroy();
	}

	private IPhoneCtrlEvents phone() {
		return Controllers.get().phone;
	}

	private void render() {
		// Renders posted by the listener can run after finish() or controller teardown; this check
		// drops them.
		if (Controllers.isDestroyed() || isFinishing()) {
			return;
		}
		// The call is stored so that endCall acts on the call the screen shows. When none is left,
		// mCall becomes null and the screen closes.
		mCall = phone().getCallsApi().getMostImportantCall();
		if (mCall == null) {
			finish();
			return;
		}
		// The remote user is shown when the display name is null or empty.
		mRemote.setText(TextUtils.isEmpty(mCall.getRemoteDisplayName()) ? mCall.getRemoteUser() : mCall.getRemoteDisplayName());
		// INCOMING shows the incoming text, OUTGOING the outgoing text, and any other state the
		// in-progress text.
		mState.setText(mCall.getState() == CallInfo.ECallState.INCOMING ? R.string.tIncomingCall
				: mCall.getState() == CallInfo.ECallState.OUTGOING ? R.string.tOutgoingCall : R.string.tCallInProgress);
		mAnswer.setVisibility(mCall.getState() == CallInfo.ECallState.INCOMING ? View.VISIBLE : View.GONE);
	}

	private void endCall() {
		// Nothing has been rendered yet, or the last render found no call, so there is nothing to
		// end.
		if (mCall == null) {
			return;
		}
		// A ringing call is declined through the phone controller; a call in any other state is
		// hung up by its id.
		if (mCall.getState() == CallInfo.ECallState.INCOMING) {
			phone().incomingVoipCallDeclined(mCall.getCallId());
		} else {
			phone().hangup(mCall.getCallId());
		}
	}
}
