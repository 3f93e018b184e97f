/*
 * Holds one snapshot of a call as CallsApi builds it: ids, remote party, direction, conference and
 * collaboration flags, a reduced three-value state and the elapsed time. Every field except the
 * remote display name is fixed at construction. Identity rests on the call id alone, so two
 * snapshots of the same call taken at different moments compare equal.
 */
package com.lanvino.common.controller.phone.callsapi;

/**
 * What the calls API tells listeners about one call.
 */
public class CallInfo {

	public enum ECallState {
		OUTGOING,
		INCOMING,
		ACTIVE
	}

	private final int mCallId;
	private final String mAccountId;
	private final String mRemoteUri;
	private final String mRemoteUser;
	/**
	 * The only field that can change after construction, through setRemoteDisplayName, so
	 * getSearchData can return a different value later.
	 */
	private String mRemoteDisplayName;
	private final boolean mIncoming;
	private final boolean mConference;
	private final boolean mVccsCall;
	private final ECallState mState;
	/**
	 * Fixed when the snapshot is made and does not grow afterwards; a current duration needs a new
	 * CallInfo.
	 */
	private final long mCallTimeMs;

	public CallInfo(int callId, String accountId, String remoteUri, String remoteUser, String remoteDisplayName,
					boolean incoming, boolean conference, boolean vccsCall, ECallState state, long callTimeMs) {
		mCallId = callId;
		mAccountId = accountId;
		mRemoteUri = remoteUri;
		mRemoteUser = remoteUser;
		mRemoteDisplayName = remoteDisplayName;
		mIncoming = incoming;
		mConference = conference;
		mVccsCall = vccsCall;
		mState = state;
		mCallTimeMs = callTimeMs;
	}

	public int getCallId() { return mCallId; }

	public String getAccountId() { return mAccountId; }

	public String getRemoteUri() { return mRemoteUri; }

	public String getRemoteUser() { return mRemoteUser; }

	public String getRemoteDisplayName() { return mRemoteDisplayName; }

	public void setRemoteDisplayName(String remoteDisplayName) { mRemoteDisplayName = remoteDisplayName; }

	public boolean isIncoming() { return mIncoming; }

	public boolean isConference() { return mConference; }

	public boolean isVccsCall() { return mVccsCall; }

	public ECallState getState() { return mState; }

	/** Call duration so far, in milliseconds. */
	public long getCallTimeMs() { return mCallTimeMs; }

	/** The text a contact search for this call's remote party uses: the display name, else the user. */
	public String getSearchData() {
		// An empty or null display name falls back to the user part, e.g. display name "" and user
		// "1001" give "1001".
		return mRemoteDisplayName != null && !mRemoteDisplayName.isEmpty() ? mRemoteDisplayName : mRemoteUser;
	}

	/** The same call: equal call ids. */
	@Override
	public boolean equals(Object o) {
		// Equality and hash use only mCallId, so snapshots of one call with different states or
		// times collapse into one entry in a set or map.
		return o instanceof CallInfo && ((CallInfo) o).mCallId == mCallId;
	}

	@Override
	public int hashCode() {
		return mCallId;
	}
}
