package com.lanvino.common.controller.phone.callsapi.media;

/**
 * Media changes of a call (audio/video) reported to calls API listeners.
 */
public class MediaInfoChanges {

	private final int mCallId;

	public MediaInfoChanges(int callId) {
		mCallId = callId;
	}

	public int getCallId() { return mCallId; }
}
