/*
 * Keeps the app's phone state in step with the SIP stack's CallManager. Outgoing calls are built
 * here as CallData and passed to addCall; hang-ups, declines and transfers mark the CallData and
 * call endCall. onCallStateChange compares each change the manager reports against mKnownCalls to
 * sort new, updated and ended calls. It then tells CallsApi listeners, logs ended calls on a heavy
 * worker and recomputes the phone state for observers. A refused call leaves a BriaError that
 * getLastError returns.
 */
package com.lanvino.common.controller.phone;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.RCtrlBase;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.calllog.db.CallLogEntity;
import com.lanvino.common.controller.phone.callsapi.CallInfo;
import com.lanvino.common.controller.phone.callsapi.CallsApi;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.observers.ICallStateObserver.ECallStates;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.CallManager;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.R;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.phone.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The phone controller: places, answers, transfers and ends calls on the stack's {@link CallManager},
 * keeps the phone state, tells the calls API listeners, and logs every finished call
 * ({@link CallLogHelper} into the call log store).
 */
public class PhoneControllerProxy extends RCtrlBase<IPhoneCtrlObserver, IPhoneCtrlEvents>
		implements IPhoneCtrlEvents, ICallStateObserver {

	private static final String TAG = "PhoneControllerProxy";

	/**
	 * Static, so ids keep rising across controller instances, starting at 1; each outgoing call
	 * takes the next one.
	 */
	private static final AtomicInteger sNextCallId = new AtomicInteger(1);

	private final CallsApi mCallsApi = new CallsApi(this);
	/** The calls seen so far, by id, to tell new and ended calls apart. */
	private final Map<Integer, CallData> mKnownCalls = new HashMap<>();
	private EPhoneState mPhoneState = EPhoneState.eIdle;
	private CallData mLastCall;
	private BriaError mLastError;
	private boolean mAboutToTransfer;
	private boolean mAboutToAddCall;
	/** Set while hangup(id, true) ends a call. */
	private boolean mSilentEnd;
	private ToneGenerator mToneGenerator;

	public PhoneControllerProxy(@NonNull Context context) {
		super(context);
	}

	@Override
	public IPhoneCtrlEvents getEvents() {
		return this;
	}

	@Override
	public void onStackManagerInitialized(@NonNull SipStackManager stackMgr) {
		super.onStackManagerInitialized(stackMgr);
		// Registering here routes the manager's changes into onCallStateChange; nothing is
		// observed before the stack is up.
		stackMgr.getCallManager().attachObserver(this);
	}

	@Override
	public void onDestroyCtrl() {
		CallManager callManager = getCallManager();
		if (callManager != null) {
			// The observer is detached before super tears down, so no change reaches a destroyed
			// controller. The tone generator is released because it holds native audio resources.
			callManager.detachObserver(this);
		}
		if (mToneGenerator != null) {
			mToneGenerator.release();
			mToneGenerator = null;
		}
		super.onDestroyCtrl();
	}

	@Nullable
	private CallManager getCallManager() {
		SipStackManager stackManager = getStackManager();
		return stackManager == null ? null : stackManager.getCallManager();
	}

	private ISettingsCtrlActions getSettings() {
		return getController().getSettingsCtrl().getEvents();
	}

	private IAccountsCtrlActions getAccounts() {
		return getController().getAccountsCtrl().getEvents();
	}

	//region Calls

	@Override
	public CallsApi getCallsApi() {
		return mCallsApi;
	}

	@Override
	public EPhoneState getPhoneState() {
		return mPhoneState;
	}

	@Override
	public int getCallCount() {
		CallManager callManager = getCallManager();
		// Returns zero while the stack is not running.
		return callManager == null ? 0 : callManager.getCalls().size();
	}

	@Override
	public ArrayList<CallData> getCallListCopy() {
		CallManager callManager = getCallManager();
		// The list is new, but the CallData objects in it are the manager's own.
		return callManager == null ? new ArrayList<CallData>() : new ArrayList<>(callManager.getCalls());
	}

	@Override
	public ArrayList<CallData> getCallsForAccount(String accountNickname) {
		ArrayList<CallData> calls = new ArrayList<>();
		for (CallData call : getCallListCopy()) {
			if (TextUtils.equals(call.getAccountNickname(), accountNickname)) {
				calls.add(call);
			}
		}
		return calls;
	}

	@Override
	public CallData getIncomingCall() {
		for (CallData call : getCallListCopy()) {
			if (isRinging(call)) {
				return call;
			}
		}
		return null;
	}

	@Override
	public CallData getActiveCall() {
		CallData held = null;
		for (CallData call : getCallListCopy()) {
			// The first confirmed call that is not on hold wins. Failing that, the first call that
			// is not ringing is returned, such as a held call or an outgoing one still calling.
			// For example, [ringing incoming, held, calling] returns the held call, and a list of
			// only ringing calls returns null.
			if (call.getCallState() == ECallStates.STATE_CONFIRMED && !call.getOnHold()) {
				return call;
			}
			if (held == null && !isRinging(call)) {
				held = call;
			}
		}
		return held;
	}

	@Override
	public CallData getLastCall() {
		return mLastCall;
	}

	@Override
	public BriaError getLastError() {
		return mLastError;
	}

	/**
	 * Returns false so that each refusing branch can return its result directly.
	 */
	private boolean refuse(String log, int message) {
		Log.w(TAG, log);
		mLastError = new BriaError(getContext().getString(message));
		return false;
	}

	@Override
	public boolean isIncomingCallInProgress() {
		return getIncomingCall() != null;
	}

	@Override
	public boolean isNativeCallInProgress() {
		TelephonyManager tm = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
		try {
			// Any state but idle, ringing or off-hook, counts as a native call. Without the
			// phone-state permission the answer is false.
			return tm != null && tm.getCallState() != TelephonyManager.CALL_STATE_IDLE;
		} catch (SecurityException e) {
			Log.w(TAG, "isNativeCallInProgress: no phone state permission");
			return false;
		}
	}

	private static boolean isRinging(CallData call) {
		// A call with direction 1 counts as ringing only while it is in STATE_INCOMING or
		// STATE_EARLY.
		return call.getDirection() == 1 && (call.getCallState() == ECallStates.STATE_INCOMING
				|| call.getCallState() == ECallStates.STATE_EARLY);
	}

	@Override
	public boolean call(String number, String accountNickname, String displayName, CallData.ECallType callType) {
		mLastError = null; // the error is the last refused call's, not an earlier one's
		if (TextUtils.isEmpty(number)) {
			return refuse("call: no number", R.string.tCallInvalidNumber);
		}
		CallManager callManager = getCallManager();
		if (callManager == null) {
			return refuse("call: the SIP stack is not running", R.string.tCallStackNotRunning);
		}
		// An empty nickname falls back to the primary account; whichever account is chosen must
		// exist and be registered.
		Account account = TextUtils.isEmpty(accountNickname) ? getAccounts().getPrimaryAccount()
				: getAccounts().getAccount(accountNickname);
		if (account == null || !account.isRegistered()) {
			return refuse("call: no registered account " + accountNickname, R.string.tNoAccountActive);
		}
		if (callType == CallData.ECallType.Video && !getAccounts().isVideoEnabled(account)) {
			return refuse("call: video is off for " + accountNickname, R.string.tCallVideoOff);
		}

		String user = number;
		String domain = account.getStr(EAccountSetting.Domain);
		int at = number.indexOf('@');
		if (at >= 0) {
			user = number.substring(0, at);
			domain = number.substring(at + 1);
		} else {
			user = PhoneNumberUtils.formatNumberForSIP(number);
		}
		CallData call = new CallData(sNextCallId.getAndIncrement(), 0, account.getStr(EAccountSetting.Nickname), user, domain);
		call.setRemoteUserNoDialPlanApplied(number);
		call.setRemoteDisplayName(displayName == null ? "" : displayName);
		call.setCallState(ECallStates.STATE_CALLING);
		call.setVoiceMailNumber(account.getStr(EAccountSetting.VMNumber));
		if (callType == CallData.ECallType.Conference) {
			call.setInConference(true);
		}
		Log.d(TAG, "call " + call.getRemoteUserWithDomain() + " on " + call.getAccountNickname() + " (" + callType + ")");
		// The call goes out in STATE_CALLING. true only means the CallData reached addCall;
		// listeners and the phone state change only through onCallStateChange.
		callManager.addCall(call);
		return true;
	}

	@Override
	public boolean callVideo(String number, String accountNickname, String displayName) {
		return call(number, accountNickname, displayName, CallData.ECallType.Video);
	}

	@Override
	public boolean callVideo(String number, String accountNickname, boolean hostedCollab) {
		// After a successful placement, hosted collaboration is flagged on the last call in the
		// manager's list.
		boolean placed = call(number, accountNickname, "", CallData.ECallType.Video);
		if (placed && hostedCollab) {
			ArrayList<CallData> calls = getCallListCopy();
			calls.get(calls.size() - 1).setHostedCollab(true);
		}
		return placed;
	}

	/** Prefix calling needs a dialling prefix, which no setting of this build provides. */
	@Override
	public boolean prefixCall(String number, String accountNickname, String displayName) {
		if (!isPrefixCallingEnabled()) {
			// Cleared so that getLastError shows no stale refusal. isPrefixCallingEnabled always
			// returns false, so this branch is always taken.
			mLastError = null;
			Log.w(TAG, "prefixCall: prefix calling is off");
			return false;
		}
		return call(number, accountNickname, displayName, CallData.ECallType.Generic);
	}

	@Override
	public boolean isPrefixCallingEnabled() {
		return false;
	}

	@Override
	public boolean isCallbackEnabled() {
		return false;
	}

	/** A blind transfer: the call goes to number and leaves this phone. */
	@Override
	public boolean transfer(int callId, String number, String accountNickname, boolean attended) {
		CallManager callManager = getCallManager();
		CallData call = callManager == null ? null : callManager.getCall(callId);
		// The call must exist and allow a transfer, and the target number must be non-empty.
		if (call == null || !call.isTransferPossible() || TextUtils.isEmpty(number)) {
			Log.w(TAG, "transfer: not possible for call " + callId);
			return false;
		}
		call.setForwardTo(number);
		call.setCallRedirected(true);
		// Ending the call with forwardTo and the redirected flag set is the whole transfer; the
		// about-to-transfer flag is cleared afterwards.
		callManager.endCall(call);
		mAboutToTransfer = false;
		return true;
	}

	@Override
	public boolean hangup(int callId) {
		return hangup(callId, false);
	}

	/** @param silent the phone goes straight back to idle, without the call-ended state */
	@Override
	public boolean hangup(int callId, boolean silent) {
		CallManager callManager = getCallManager();
		CallData call = callManager == null ? null : callManager.getCall(callId);
		if (call == null) {
			return false;
		}
		// An incoming call hung up before any answer timestamp was set is marked cancelled.
		if (call.getDirection() == 1 && call.getCallAnswerTimestamp() == 0) {
			call.setCallCancelled(true);
		}
		// mSilentEnd is true only while endCall runs, so updatePhoneState skips eCallEnded only if
		// the manager reports the removal during that call.
		mSilentEnd = silent;
		call.setCallState(ECallStates.STATE_DISCONNECTED);
		callManager.endCall(call);
		mSilentEnd = false;
		return true;
	}


	@Override
	public void hangupAll() {
		// The loop runs over a copy, so ending calls does not disturb it.
		for (CallData call : getCallListCopy()) {
			hangup(call.getCallId());
		}
	}

	@Override
	public void incomingVoipCallAccepted(int callId) {
		CallManager callManager = getCallManager();
		CallData call = callManager == null ? null : callManager.getCall(callId);
		if (call == null || !isRinging(call)) {
			Log.w(TAG, "incomingVoipCallAccepted: no ringing call " + callId);
			return;
		}
		// Answering is done locally: the state becomes confirmed, the answer time is now, and
		// onCallStateChange is called directly so that listeners and the phone state move to
		// in-call.
		call.setCallState(ECallStates.STATE_CONFIRMED);
		call.setCallAnswerTimestamp(System.currentTimeMillis());
		onCallStateChange(callId);
	}

	/** Declines with 486 Busy Here. */
	@Override
	public void incomingVoipCallDeclined(int callId) {
		CallManager callManager = getCallManager();
		CallData call = callManager == null ? null : callManager.getCall(callId);
		if (call == null) {
			return;
		}
		call.setStatusCode(486);
		call.setCallState(ECallStates.STATE_DISCONNECTED);
		callManager.endCall(call);
	}

	/** Handing a cellular call over to VoIP needs the native call's party, which this build cannot read. */
	@Override
	public void pushToVoIP(String accountNickname) {
		Log.w(TAG, "pushToVoIP(" + accountNickname + "): no native call hand-over available");
	}

	@Override
	public void setAboutToTransfer(boolean aboutToTransfer) {
		mAboutToTransfer = aboutToTransfer;
	}

	@Override
	public void setAboutToAddCall(boolean aboutToAddCall) {
		mAboutToAddCall = aboutToAddCall;
	}

	@Override
	public String getCallStatisticsText(int callId) {
		CallManager callManager = getCallManager();
		return callManager == null ? "" : callManager.getCallStatistics(callId);
	}

	/** The number as the phone-number parser formats it; with keepDomain a "@domain" part stays on. */
	@Override
	public String getFormattedNumber(String number, boolean keepDomain) {
		if (TextUtils.isEmpty(number)) {
			return "";
		}
		int at = number.indexOf('@');
		String user = at >= 0 ? number.substring(0, at) : number;
		String formatted = PhoneNumberUtils.getInstance().getFormattedNumber(user);
		if (TextUtils.isEmpty(formatted)) {
			formatted = user;
		}
		// For example, "1001@host" with keepDomain returns the formatted 1001 plus "@host", and
		// without keepDomain only the formatted part. An empty parser result falls back to the raw
		// user part.
		return keepDomain && at >= 0 ? formatted + number.substring(at) : formatted;
	}

	/** Plays the keypad tone: 0-9, 10 star, 11 pound. */
	@Override
	public void playDtmf(int tone) {
		// Codes 0 to 11 map directly onto ToneGenerator's DTMF tone constants; any other code is
		// ignored.
		if (tone < 0 || tone > 11) {
			return;
		}
		if (mToneGenerator == null) {
			// Created once on first use, at volume 80 of 100 on the DTMF stream, and released in
			// onDestroyCtrl; each tone lasts 150 ms.
			mToneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, 80);
		}
		mToneGenerator.startTone(tone, 150);
	}

	//endregion Calls

	//region Recording

	@Override
	public boolean callRecordingEnabled() {
		ISettingsCtrlActions settings = getSettings();
		// Recording needs both the feature switch and the user's setting to be on.
		return settings.getBool(ESetting.FeatureCallRecording) && settings.getBool(ESetting.CallRecordingEnabled);
	}

	@Override
	public boolean isTurnOnRecordingPossible() {
		CallData call = getActiveCall();
		return callRecordingEnabled() && call != null && !call.isRecording();
	}

	@Override
	public void turnOnCallRecording(int origin) {
		if (!isTurnOnRecordingPossible()) {
			return;
		}
		// Only the active call's recording flag changes here, and then the CallsApi listeners are
		// told.
		getActiveCall().setRecording(true);
		mCallsApi.notifyListeners(l -> l.onCallRecordingStatusChanged());
	}

	@Override
	public boolean isTurnOffRecordingPossible() {
		CallData call = getActiveCall();
		return call != null && call.isRecording();
	}

	@Override
	public void turnOffCallRecording() {
		CallData call = getActiveCall();
		CallManager callManager = getCallManager();
		// Listeners are told only when the manager confirms that recording stopped.
		if (call != null && callManager != null && callManager.stopCallRecording(call.getCallId())) {
			mCallsApi.notifyListeners(l -> l.onCallRecordingStatusChanged());
		}
	}

	//endregion Recording

	//region Call state

	/** From the call manager: a call was added, changed or removed. */
	@Override
	public void onCallStateChange(int callId) {
		CallManager callManager = getCallManager();
		if (callManager == null) {
			return;
		}
		CallData call = callManager.getCall(callId);
		final CallInfo info;
		// There are three cases. A call the manager has but mKnownCalls lacks is new. A call the
		// manager no longer has but mKnownCalls holds has ended. A call present in both is an
		// update. An id missing from both returns without touching the phone state.
		if (call != null && !mKnownCalls.containsKey(callId)) {
			mKnownCalls.put(callId, call);
			info = CallsApi.toCallInfo(call);
			// initial is true for the first call after none were known, e.g. known calls going
			// from 0 to 1; a second concurrent call gives false.
			final boolean initial = mKnownCalls.size() == 1;
			mCallsApi.notifyListeners(l -> l.onNewCall(info, initial));
		} else if (call == null) {
			CallData ended = mKnownCalls.remove(callId);
			if (ended == null) {
				return;
			}
			// The ended call becomes what getLastCall returns; last tells listeners that no other
			// known call remains.
			mLastCall = ended;
			info = CallsApi.toCallInfo(ended);
			final boolean last = mKnownCalls.isEmpty();
			mCallsApi.notifyListeners(l -> l.onCallEnded(info, last));
			logFinishedCall(ended);
		} else {
			info = CallsApi.toCallInfo(call);
			mCallsApi.notifyListeners(l -> l.onCallUpdated(info));
		}
		updatePhoneState();
	}

	private void updatePhoneState() {
		EPhoneState state;
		List<CallData> calls = getCallListCopy();
		if (calls.isEmpty()) {
			// Ending the last call passes through eCallEnded before eIdle, so observers see both
			// changes, e.g. eInCall to eCallEnded to eIdle. A silent hangup, or a phone that is
			// already idle, goes straight to eIdle.
			if (mPhoneState != EPhoneState.eIdle && !mSilentEnd) {
				setPhoneState(EPhoneState.eCallEnded);
			}
			state = EPhoneState.eIdle;
		} else if (getIncomingCall() != null) {
			state = EPhoneState.eIncomingVoipCall;
		} else if (getActiveCall() != null && getActiveCall().getCallState() == ECallStates.STATE_CONFIRMED) {
			state = EPhoneState.eInCall;
		} else {
			state = EPhoneState.eRinging;
		}
		// Computed before setPhoneState overwrites mPhoneState, so the incoming-call UI is
		// requested only on entering the incoming state, not on every update while the call rings.
		boolean newIncoming = state == EPhoneState.eIncomingVoipCall && mPhoneState != EPhoneState.eIncomingVoipCall;
		setPhoneState(state);
		// Listeners get the most important call after every change handled here, whether or not
		// the phone state itself changed.
		CallInfo active = mCallsApi.getMostImportantCall();
		if (active != null) {
			mCallsApi.notifyListeners(l -> l.onActiveCallChanged(active));
		}
		if (newIncoming) {
			notifyObserver(IPhoneCtrlObserver::onIncomingCallUiNeeded);
		}
	}

	private void setPhoneState(final EPhoneState state) {
		// A repeated state is dropped, so observers hear only real changes.
		if (mPhoneState == state) {
			return;
		}
		mPhoneState = state;
		Log.d(TAG, "phone state " + state);
		notifyObserver(o -> o.onPhoneStateChanged(state));
	}

	/**
	 * The call-ended path: {@link CallLogHelper} builds the entry (it blocks on the contact lookup,
	 * so it runs off the caller's thread) and the call log store keeps it.
	 */
	private void logFinishedCall(final CallData call) {
		final Controllers controllers = Controllers.get();
		// Without the controller registry, the call is not logged.
		if (controllers == null) {
			return;
		}
		final CallLogHelper helper = new CallLogHelper(getContext(), controllers);
		if (!offloadHeavyWork(() -> {
			CallLogEntity entity = helper.generateCallLogEntity(call);
			if (entity != null) {
				// blockingGet waits on the worker thread for the store's insert. A null entity
				// from the helper means nothing is stored.
				long id = controllers.callLog.getApi().put(entity).blockingGet();
				Log.d(TAG, "call " + call.getCallId() + " logged as " + id);
			}
		})) {
			Log.w(TAG, "call " + call.getCallId() + " not logged: no worker");
		}
	}

	//endregion Call state
}
