/*
 * Holds the state of one call. The id and direction are fixed when the call is created. The start
 * time is taken at construction. Every other flag, time and name is changed through setters. Some
 * getters combine fields: transfer ability also looks at the conference flag, the remote address
 * is built from user and domain, and the display name falls back to the SIP name. String fields
 * start as "", and the constructor turns null arguments into "", so these getters work without
 * null checks unless a setter is later given null.
 */
package com.lanvino.common.sdkwrapper;

import android.content.Context;
import android.text.TextUtils;

import com.lanvino.common.observers.ICallStateObserver;

/**
 * State of one call as the call manager keeps it.
 */
public class CallData {
    public enum ECallType {
        Generic,
        Video,
        Conference,
        VoiceMail
    }

    private final int mCallId;
    private final int mDirection;
    /**
     * Stays null until setCallState is first called, because the constructor does not set it.
     */
    private ICallStateObserver.ECallStates mCallState;
    private boolean mOnHold;
    private boolean mRemoteHold;
    private boolean mInConference;
    private boolean mRecording;
    private boolean mCallCancelled;
    private boolean mCallRedirected;
    private boolean mSuppressLog;
    private boolean mSuppressMissedCall;
    private boolean mHostedCollab;
    /**
     * Starts true, but isTransferPossible also returns false while the call is in a conference.
     */
    private boolean mTransferPossible = true;
    private int mStatusCode;
    /**
     * Set at construction in wall-clock milliseconds. The answer and disconnect times stay 0 until
     * they are set, and CallManager.statistics reads 0 as "not yet".
     */
    private long mCallStartTimestamp;
    private long mCallAnswerTimestamp;
    private long mCallDisconnectTimestamp;
    private String mAccountNickname = "";
    private String mRemoteUser = "";
    private String mRemoteDomain = "";
    private String mRemoteUserNoDialPlanApplied = "";
    private String mRemoteSipDisplayName = "";
    private String mRemoteDisplayName = "";
    private String mForwardTo = "";
    private String mCollabUrl = "";
    private String mVoiceMailNumber = "";

    /** direction: 0 outgoing, 1 incoming. */
    public CallData(int callId, int direction, String accountNickname, String remoteUser, String remoteDomain) {
        mCallId = callId;
        mDirection = direction;
        // Null arguments become "", so the string concatenation and equals calls below never see
        // null.
        mAccountNickname = accountNickname == null ? "" : accountNickname;
        mRemoteUser = remoteUser == null ? "" : remoteUser;
        // Starts as the same remote user. Only this copy has a setter, so mRemoteUser keeps the
        // value given at construction.
        mRemoteUserNoDialPlanApplied = mRemoteUser;
        mRemoteDomain = remoteDomain == null ? "" : remoteDomain;
        mCallStartTimestamp = System.currentTimeMillis();
    }

    public int getCallId() { return mCallId; }
    public int getDirection() { return mDirection; }
    public ICallStateObserver.ECallStates getCallState() { return mCallState; }
    public void setCallState(ICallStateObserver.ECallStates state) { mCallState = state; }
    public boolean getOnHold() { return mOnHold; }
    public void setOnHold(boolean onHold) { mOnHold = onHold; }
    public boolean getRemoteHold() { return mRemoteHold; }
    public void setRemoteHold(boolean remoteHold) { mRemoteHold = remoteHold; }
    public boolean isInConference() { return mInConference; }
    public void setInConference(boolean inConference) { mInConference = inConference; }
    public boolean isRecording() { return mRecording; }
    public void setRecording(boolean recording) { mRecording = recording; }
    public boolean getCallCancelled() { return mCallCancelled; }
    public void setCallCancelled(boolean cancelled) { mCallCancelled = cancelled; }
    public boolean getCallRedirected() { return mCallRedirected; }
    public void setCallRedirected(boolean redirected) { mCallRedirected = redirected; }
    public boolean isSuppressLog() { return mSuppressLog; }
    public void setSuppressLog(boolean suppress) { mSuppressLog = suppress; }
    public boolean isSuppressMissedCall() { return mSuppressMissedCall; }
    public void setSuppressMissedCall(boolean suppress) { mSuppressMissedCall = suppress; }
    public boolean isHostedCollab() { return mHostedCollab; }
    public void setHostedCollab(boolean hosted) { mHostedCollab = hosted; }
    /**
     * For example, setTransferPossible(true) on a call in a conference still gives false here.
     */
    public boolean isTransferPossible() { return mTransferPossible && !mInConference; }
    public void setTransferPossible(boolean possible) { mTransferPossible = possible; }
    public int getStatusCode() { return mStatusCode; }
    public void setStatusCode(int code) { mStatusCode = code; }
    public long getCallStartTimestamp() { return mCallStartTimestamp; }
    public long getCallAnswerTimestamp() { return mCallAnswerTimestamp; }
    public void setCallAnswerTimestamp(long ts) { mCallAnswerTimestamp = ts; }
    public long getCallDisconnectTimestamp() { return mCallDisconnectTimestamp; }
    public void setCallDisconnectTimestamp(long ts) { mCallDisconnectTimestamp = ts; }
    public String getAccountNickname() { return mAccountNickname; }
    public String getRemoteUser() { return mRemoteUser; }
    public String getRemoteDomain() { return mRemoteDomain; }
    public String getRemoteUserNoDialPlanApplied() { return mRemoteUserNoDialPlanApplied; }
    public void setRemoteUserNoDialPlanApplied(String user) { mRemoteUserNoDialPlanApplied = user; }
    public String getRemoteUserWithDomain() { return TextUtils.isEmpty(mRemoteDomain) ? mRemoteUser : mRemoteUser + "@" + mRemoteDomain; }
    public String getRemoteUri() { return "sip:" + getRemoteUserWithDomain(); }
    public String getRemoteSipDisplayName() { return mRemoteSipDisplayName; }
    public void setRemoteSipDisplayName(String name) { mRemoteSipDisplayName = name; }
    /**
     * An explicitly set display name wins. While it is empty, the name from SIP signaling is
     * returned instead.
     */
    public String getRemoteDisplayName() { return TextUtils.isEmpty(mRemoteDisplayName) ? mRemoteSipDisplayName : mRemoteDisplayName; }
    public void setRemoteDisplayName(String name) { mRemoteDisplayName = name; }
    public String getForwardTo() { return mForwardTo; }
    public void setForwardTo(String forwardTo) { mForwardTo = forwardTo; }
    public String getCollabUrl() { return mCollabUrl; }
    public void setCollabUrl(String url) { mCollabUrl = url; }
    public void setVoiceMailNumber(String number) { mVoiceMailNumber = number; }

    /** The call went to the account's voicemail number. */
    public boolean isVoiceMail(Context context) {
        // True only when a voicemail number was set and it exactly equals the remote user part,
        // not the user-with-domain form.
        return !TextUtils.isEmpty(mVoiceMailNumber) && mVoiceMailNumber.equals(mRemoteUser);
    }
}
