package com.lanvino.common.controller.accounts.registration.param;

import com.lanvino.common.network.INetworkObserver;
import com.lanvino.common.util.statecharts.Parameter;

/**
 * What an event brings: the event id (SDK account status 1-7, or 200 start, 201 login, 202
 * logout), the SDK reason, the response code and text, and for a login the network.
 */
public class EventWrapperParam extends Parameter {
	private final INetworkObserver.ENetworkType mNetworkType;
	private final int mEventId;
	private final int mReason;
	private final int mCode;
	private final String mMessage;

	public EventWrapperParam(int eventId, int reason, int code, String message) {
		this(null, eventId, reason, code, message);
	}

	public EventWrapperParam(INetworkObserver.ENetworkType networkType, int eventId, int reason, int code, String message) {
		mNetworkType = networkType;
		mEventId = eventId;
		mReason = reason;
		mCode = code;
		mMessage = message;
	}

	public INetworkObserver.ENetworkType getNetworkType() {
		return mNetworkType;
	}

	public int getEventId() {
		return mEventId;
	}

	/** True for an SDK status (ids below 200). */
	public boolean isSdkEvent() {
		return mEventId < 200;
	}

	public int getReason() {
		return mReason;
	}

	public int getCode() {
		return mCode;
	}

	public String getMessage() {
		return mMessage;
	}
}
