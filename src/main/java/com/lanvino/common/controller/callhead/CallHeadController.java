/*
 * Drives floating call heads from call state. Going to the background shows heads and returning to
 * the foreground hides them; showCallHeads and hideCallHeads set a flag and call update. update
 * compares the calls that are not disconnected with the heads already handed to CallHeadService,
 * then sends it the added, deleted and unchanged heads. When the service is not running yet,
 * update starts it and retries on a delay. Call-state changes reach the controller once the stack
 * manager is initialized, and a tapped head is passed to observers by its hash code.
 */
package com.lanvino.common.controller.callhead;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.RCtrlBase;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Keeps one floating head per current call while the app is in the background, and tells its
 * observers when a head is tapped. The heads themselves are windows of {@link CallHeadService}.
 */
public class CallHeadController extends RCtrlBase<ICallHeadCtrlObserver, ICallHeadCtrlActions>
		implements ICallHeadCtrlActions, ICallStateObserver {

	private static final String TAG = "CallHeadController";
	/** How often, and how long apart (ms), an update waits for the service to be created. */
	private static final int SERVICE_WAIT_TRIES = 20;
	private static final int SERVICE_WAIT_MS = 100;

	/** Heads handed to the service, by call id. */
	private final Map<Integer, CallHeadData> mShownHeads = new HashMap<>();
	/**
	 * Whether heads are wanted; read by update to decide which calls get heads, and by
	 * onCallStateChange to skip work while heads are hidden.
	 */
	private boolean mShowHeads;

	public CallHeadController(@NonNull Context context) {
		super(context);
	}

	@Override
	public ICallHeadCtrlActions getEvents() {
		return this;
	}

	@Override
	public void onStackManagerInitialized(@NonNull SipStackManager stackMgr) {
		super.onStackManagerInitialized(stackMgr);
		stackMgr.getCallManager().attachObserver(this);
	}

	@Override
	public void onDestroyCtrl() {
		SipStackManager stackManager = getStackManager();
		if (stackManager != null) {
			stackManager.getCallManager().detachObserver(this);
		}
		// Clears the show flag and lets update drop every shown head before the base teardown
		// runs.
		hideCallHeads();
		super.onDestroyCtrl();
	}

	@Override
	public void onAppInBackground() {
		showCallHeads();
	}

	@Override
	public void onAppInForeground() {
		hideCallHeads();
	}

	@Override
	public void onCallStateChange(int callId) {
		if (mShowHeads) {
			// While heads are hidden, call-state changes cause no update at all.
			post(() -> update(SERVICE_WAIT_TRIES));
		}
	}

	@Override
	public void showCallHeads() {
		mShowHeads = true;
		update(SERVICE_WAIT_TRIES);
	}

	@Override
	public void hideCallHeads() {
		mShowHeads = false;
		update(SERVICE_WAIT_TRIES);
	}

	/**
	 * Synchronized on the controller, so the direct calls and posted retries never interleave
	 * their edits of mShownHeads, which only this method changes.
	 */
	private synchronized void update(int triesLeft) {
		Map<Integer, CallData> wanted = new HashMap<>();
		SipStackManager stackManager = getStackManager();
		if (mShowHeads && stackManager != null) {
			for (CallData call : stackManager.getCallManager().getCalls()) {
				if (call.getCallState() != ICallStateObserver.ECallStates.STATE_DISCONNECTED) {
					wanted.put(call.getCallId(), call);
				}
			}
		}
		// Nothing wanted and nothing shown means no service work, so hidden heads with no calls
		// never start the service.
		if (wanted.isEmpty() && mShownHeads.isEmpty()) {
			return;
		}

		CallHeadService service = CallHeadService.get();
		if (service == null) {
			// The service draws the heads; start it and come back once it is created.
			getContext().startService(new Intent(getContext(), CallHeadService.class));
			// Allows up to SERVICE_WAIT_TRIES retries, SERVICE_WAIT_MS apart: 20 × 100 ms, about
			// two seconds before giving up with an error log. Each retry also calls startService
			// again.
			if (triesLeft > 0) {
				post(() -> update(triesLeft - 1), SERVICE_WAIT_MS);
			} else {
				Log.e(TAG, "update: call head service did not start");
			}
			return;
		}

		CallHeadsUpdateInfo info = new CallHeadsUpdateInfo();
		info.showHeads = mShowHeads;
		// Heads whose call is no longer wanted are removed. For example, shown {1,2} and wanted
		// {2,3} give deleted {1}, added {3} and same {2}.
		Set<Integer> gone = new HashSet<>(mShownHeads.keySet());
		gone.removeAll(wanted.keySet());
		for (Integer callId : gone) {
			info.deleted.add(mShownHeads.remove(callId));
		}
		for (Map.Entry<Integer, CallData> entry : wanted.entrySet()) {
			CallHeadData head = mShownHeads.get(entry.getKey());
			if (head == null) {
				head = createHead(entry.getValue());
				mShownHeads.put(entry.getKey(), head);
				info.added.add(head);
			} else {
				// An existing head object is kept and handed fresh call data, so the service
				// receives it under same rather than as a new head.
				head.setCallData(entry.getValue());
				info.same.add(head);
			}
		}
		service.update(this, info);
		// Once no head is left, for example after hideCallHeads, the service is stopped after it
		// has applied the deletions.
		if (mShownHeads.isEmpty()) {
			service.killService();
		}
	}

	private CallHeadData createHead(@NonNull CallData call) {
		// A one-element array lets the click lambda refer to the head that its own constructor
		// call creates.
		CallHeadData[] head = new CallHeadData[1];
		head[0] = new CallHeadData(call, () -> {
			int hashCode = head[0].hashCode();
			Log.d(TAG, "call head clicked: " + head[0]);
			// Observers get the head's hash code and no transition view.
			notifyObserver(observer -> observer.onCallHeadClicked(hashCode, null));
		});
		return head[0];
	}
}
