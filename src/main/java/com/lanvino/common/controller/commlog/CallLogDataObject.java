/*
 * Carries one call-log entry between the comm-log controllers and their callers. Most fields are
 * fixed at construction. The number, account domain, external entry id and hosted-collaboration
 * flag can change later through setters, and the last two have no constructor argument at all.
 * compareTo sorts entries newest first by swapping the operands of the time comparison.
 */
package com.lanvino.common.controller.commlog;

import android.support.annotation.NonNull;

/**
 * One call-log entry as the comm-log controllers hand it out (local rows and BroadWorks XSI
 * entries alike). Call status: 0 received, 1 placed, 2 missed. Natural order is newest first.
 */
public class CallLogDataObject implements Comparable<CallLogDataObject> {

	private final int mId;
	private String mNumber;
	private final String mContactId;
	private final String mName;
	private final String mAccount;
	private final String mNumberType;
	private final long mTime;
	/**
	 * The local controller fills this with the CallType ordinal, so its meaning follows that
	 * enum's declaration order.
	 */
	private final int mAction;
	private final int mCallStatus;
	/**
	 * The local controller sets 1 when the entry has a forwarded-to value and 0 otherwise.
	 */
	private final int mTransfer;
	/**
	 * In seconds when built from a local entry.
	 */
	private final int mDuration;
	private final String mRecordingFile;
	private final String mForwardedTo;
	private String mAccountDomain;
	private final String mAccountUsername;
	private final String mRemoteHost;
	private final String mUser;
	private final String mRemoteName;
	private String mExternalEntryId;
	/**
	 * False until setHostedCollab is called, since the constructor does not take it.
	 */
	private boolean mHostedCollab;

	public CallLogDataObject(int id, String number, String contactId, String name, String account, String numberType,
							 long time, int action, int callStatus, int transfer, int duration, String recordingFile,
							 String forwardedTo, String accountDomain, String accountUsername, String remoteHost,
							 String user, String remoteName) {
		mId = id;
		mNumber = number;
		mContactId = contactId;
		mName = name;
		mAccount = account;
		mNumberType = numberType;
		mTime = time;
		mAction = action;
		mCallStatus = callStatus;
		mTransfer = transfer;
		mDuration = duration;
		mRecordingFile = recordingFile;
		mForwardedTo = forwardedTo;
		mAccountDomain = accountDomain;
		mAccountUsername = accountUsername;
		mRemoteHost = remoteHost;
		mUser = user;
		mRemoteName = remoteName;
	}

	public int getId() { return mId; }

	public String getNumber() { return mNumber; }

	public void setNumber(String number) { mNumber = number; }

	public String getContactId() { return mContactId; }

	public String getName() { return mName; }

	public String getAccount() { return mAccount; }

	public String getNumberType() { return mNumberType; }

	public long getTime() { return mTime; }

	public int getCallStatus() { return mCallStatus; }

	public int getDuration() { return mDuration; }

	public String getRecordingFile() { return mRecordingFile; }

	public String getAccountDomain() { return mAccountDomain; }

	public void setAccountDomain(String accountDomain) { mAccountDomain = accountDomain; }

	public String getRemoteHost() { return mRemoteHost; }

	public String getRemoteName() { return mRemoteName; }

	public String getExternalEntryId() { return mExternalEntryId; }

	public void setExternalEntryId(String externalEntryId) { mExternalEntryId = externalEntryId; }

	public boolean isHostedCollab() { return mHostedCollab; }

	public void setHostedCollab(boolean hostedCollab) { mHostedCollab = hostedCollab; }

	@Override
	public int compareTo(@NonNull CallLogDataObject other) {
		// The operands are swapped so that the later time sorts first. Example: for times 200 and
		// 100, comparing the 200 entry gives Long.compare(100, 200) = -1, which places it ahead.
		// Long.compare also avoids the overflow that an int-cast subtraction of two longs could
		// hit.
		return Long.compare(other.mTime, mTime);
	}
}
