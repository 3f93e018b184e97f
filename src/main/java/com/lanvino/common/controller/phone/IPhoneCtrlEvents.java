package com.lanvino.common.controller.phone;

import com.lanvino.common.controller.phone.callsapi.CallsApi;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.util.BriaError;

import java.util.ArrayList;

/**
 * Actions and state of the phone controller: placing, answering and ending calls.
 */
public interface IPhoneCtrlEvents {

	/** State of the phone as a whole, taken from its most important call. */
	enum EPhoneState {
		eIdle,
		eIncomingVoipCall,
		eRinging,
		eInCall,
		eCallEnded
	}

	CallsApi getCallsApi();

	EPhoneState getPhoneState();

	int getCallCount();

	ArrayList<CallData> getCallListCopy();

	ArrayList<CallData> getCallsForAccount(String accountNickname);

	CallData getIncomingCall();

	CallData getActiveCall();

	/** The last call that ended, or null. */
	CallData getLastCall();

	/** Why the last call that could not be placed was refused, or null. */
	BriaError getLastError();

	boolean isIncomingCallInProgress();

	boolean isNativeCallInProgress();

	boolean call(String number, String accountNickname, String displayName, CallData.ECallType callType);

	boolean callVideo(String number, String accountNickname, String displayName);

	boolean callVideo(String number, String accountNickname, boolean hostedCollab);

	boolean prefixCall(String number, String accountNickname, String displayName);

	boolean transfer(int callId, String number, String accountNickname, boolean attended);

	boolean hangup(int callId);

	boolean hangup(int callId, boolean silent);

	void hangupAll();

	void incomingVoipCallAccepted(int callId);

	void incomingVoipCallDeclined(int callId);

	/** Moves the native (cellular) call in progress over to a VoIP call on the given account. */
	void pushToVoIP(String accountNickname);

	void setAboutToTransfer(boolean aboutToTransfer);

	void setAboutToAddCall(boolean aboutToAddCall);

	boolean callRecordingEnabled();

	boolean isTurnOnRecordingPossible();

	void turnOnCallRecording(int origin);

	boolean isTurnOffRecordingPossible();

	void turnOffCallRecording();

	String getCallStatisticsText(int callId);

	String getFormattedNumber(String number, boolean keepDomain);

	boolean isPrefixCallingEnabled();

	boolean isCallbackEnabled();

	void playDtmf(int tone);
}
