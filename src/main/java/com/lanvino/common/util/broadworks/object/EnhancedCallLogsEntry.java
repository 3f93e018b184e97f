/*
 * Holds the eight text fields of one enhanced call-log entry, set once in the constructor. Values
 * are kept as the response text without any conversion, and a field is null when the entry lacked
 * that element.
 */
package com.lanvino.common.util.broadworks.object;

/**
 * One entry of the XSI enhanced call logs. callLogId is hex; answerTime and releaseTime are
 * epoch milliseconds.
 */
public class EnhancedCallLogsEntry {

	private final String mCallLogId;
	private final String mTime;
	private final String mAnswerTime;
	private final String mReleaseTime;
	private final String mConnectedNumber;
	private final String mConnectedName;
	private final String mCallingPresentationNumber;
	private final String mCallingPresentationName;

	/**
	 * Here time comes second, right after the id, unlike in CallLogsEntry where it is last. All
	 * parameters are Strings, so a swapped argument compiles without error.
	 */
	public EnhancedCallLogsEntry(String callLogId, String time, String answerTime, String releaseTime,
								 String connectedNumber, String connectedName,
								 String callingPresentationNumber, String callingPresentationName) {
		mCallLogId = callLogId;
		mTime = time;
		mAnswerTime = answerTime;
		mReleaseTime = releaseTime;
		mConnectedNumber = connectedNumber;
		mConnectedName = connectedName;
		mCallingPresentationNumber = callingPresentationNumber;
		mCallingPresentationName = callingPresentationName;
	}

	public String getCallLogId() { return mCallLogId; }

	public String getTime() { return mTime; }

	public String getAnswerTime() { return mAnswerTime; }

	public String getReleaseTime() { return mReleaseTime; }

	public String getConnectedNumber() { return mConnectedNumber; }

	public String getConnectedName() { return mConnectedName; }

	public String getCallingPresentationNumber() { return mCallingPresentationNumber; }

	public String getCallingPresentationName() { return mCallingPresentationName; }
}
