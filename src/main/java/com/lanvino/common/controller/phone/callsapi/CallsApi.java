/*
 * Wraps the phone controller's call list for UI code. Each query converts the controller's
 * CallData into fresh CallInfo snapshots through toCallInfo, so a result does not follow later
 * changes to the call. Listeners attach through an observable delegate and hear about calls only
 * when notifyListeners is called with an action. answer is the only method that acts on the phone,
 * accepting whichever call the phone reports as incoming.
 */
package com.lanvino.common.controller.phone.callsapi;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.SyncObservableDelegate;

import java.util.ArrayList;
import java.util.List;

/**
 * The calls of the phone controller as {@link CallInfo}s, with listeners told of new, changed and
 * ended calls.
 */
public class CallsApi {

	private final IPhoneCtrlEvents mPhone;
	private final SyncObservableDelegate<ICallsApiListener> mListeners = new SyncObservableDelegate<>();

	public CallsApi(@NonNull IPhoneCtrlEvents phone) {
		mPhone = phone;
	}

	public void addListener(ICallsApiListener listener) {
		mListeners.attachObserver(listener);
	}

	public void removeListener(ICallsApiListener listener) {
		mListeners.detachObserver(listener);
	}

	@NonNull
	public List<CallInfo> getCalls() {
		List<CallInfo> calls = new ArrayList<>();
		// Works on the controller's copy of the list, so the loop is not affected by calls added
		// or removed meanwhile.
		for (CallData call : mPhone.getCallListCopy()) {
			calls.add(toCallInfo(call));
		}
		return calls;
	}

	/** The calls in the conference, keyed by call id. */
	@NonNull
	public SparseArray<CallInfo> getConferenceCalls() {
		SparseArray<CallInfo> calls = new SparseArray<>();
		for (CallData call : mPhone.getCallListCopy()) {
			if (call.isInConference()) {
				// Keyed by call id; calls not in a conference are left out, and an empty
				// conference gives an empty array rather than null.
				calls.put(call.getCallId(), toCallInfo(call));
			}
		}
		return calls;
	}

	@Nullable
	public CallInfo getIncomingCall() {
		return toCallInfo(mPhone.getIncomingCall());
	}

	@Nullable
	public CallInfo getActiveCall() {
		return toCallInfo(mPhone.getActiveCall());
	}

	/** A ringing call first, then the active call, then any call. */
	@Nullable
	public CallInfo getMostImportantCall() {
		// Priority chain: the incoming call wins, then the active call, then the first entry of
		// the call list; with no calls at all the result is null.
		CallData call = mPhone.getIncomingCall();
		if (call == null) {
			call = mPhone.getActiveCall();
		}
		if (call == null) {
			List<CallData> calls = mPhone.getCallListCopy();
			call = calls.isEmpty() ? null : calls.get(0);
		}
		return toCallInfo(call);
	}

	/** Answers the ringing call, if there is one. */
	public void answer() {
		CallData call = mPhone.getIncomingCall();
		if (call != null) {
			// Does nothing when no call is ringing; the phone is given only the call id.
			mPhone.incomingVoipCallAccepted(call.getCallId());
		}
	}

	public void notifyListeners(INotificationAction<ICallsApiListener> action) {
		// CallsApi itself never calls this; events reach listeners only when outside code passes
		// an action here.
		mListeners.notifyObserver(action);
	}

	@Nullable
	public static CallInfo toCallInfo(@Nullable CallData call) {
		if (call == null) {
			return null;
		}
		ICallStateObserver.ECallStates state = call.getCallState();
		CallInfo.ECallState infoState;
		// Confirmed and on-hold calls both report ACTIVE, so a held call is not told apart;
		// otherwise a direction of 1 yields INCOMING and any other value OUTGOING.
		if (state == ICallStateObserver.ECallStates.STATE_CONFIRMED || state == ICallStateObserver.ECallStates.STATE_ON_HOLD) {
			infoState = CallInfo.ECallState.ACTIVE;
		} else if (call.getDirection() == 1) {
			infoState = CallInfo.ECallState.INCOMING;
		} else {
			infoState = CallInfo.ECallState.OUTGOING;
		}
		long answered = call.getCallAnswerTimestamp();
		// An answer timestamp of 0 or below gives 0; e.g. answered at 10000 ms and converted at
		// 25000 ms gives 15000 ms.
		long callTime = answered > 0 ? System.currentTimeMillis() - answered : 0;
		boolean vccs = !call.getCollabUrl().isEmpty() || call.isHostedCollab();
		// The account nickname is what becomes the CallInfo account id.
		return new CallInfo(call.getCallId(), call.getAccountNickname(), call.getRemoteUri(), call.getRemoteUser(),
				call.getRemoteDisplayName(), call.getDirection() == 1, call.isInConference(), vccs, infoState, callTime);
	}
}
