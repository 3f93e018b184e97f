/*
 * Holds the four text fields of one basic call-log entry, set once in the constructor; a field is
 * null when the loader found no matching element in the response.
 */
package com.lanvino.common.util.broadworks.object;

/**
 * One entry of the XSI basic call logs (callLogsEntry).
 */
public class CallLogsEntry {

	private final String mCallLogId;
	private final String mPhoneNumber;
	private final String mName;
	private final String mTime;

	public CallLogsEntry(String callLogId, String phoneNumber, String name, String time) {
		mCallLogId = callLogId;
		mPhoneNumber = phoneNumber;
		mName = name;
		mTime = time;
	}

	public String getCallLogId() { return mCallLogId; }

	public String getPhoneNumber() { return mPhoneNumber; }

	public String getName() { return mName; }

	public String getTime() { return mTime; }
}
