package com.lanvino.common.controller.remotedebug;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.format.DateFormat;

import java.util.Date;

/** A status line for the remote-debug observers: what happened, in which part, how serious. */
public class RemoteDebugStatusMessage {

	public enum ECategory {
		/** The remote-debug link itself. */
		REMOTE_DEBUG,
		PHONE
	}

	public enum EType {
		INFO,
		WARNING,
		ERROR
	}

	private final String mMessage;
	private final ECategory mCategory;
	private final EType mType;
	private final boolean mNotifBar;
	private final String mTime;

	public RemoteDebugStatusMessage(@NonNull Context context, String message, ECategory category, EType type) {
		this(context, message, category, type, false);
	}

	/** @param notifBar for REMOTE_DEBUG messages: whether the remote-debug notification is to be shown */
	public RemoteDebugStatusMessage(@NonNull Context context, String message, ECategory category, EType type,
									boolean notifBar) {
		mMessage = message;
		mCategory = category;
		mType = type;
		mNotifBar = notifBar;
		mTime = DateFormat.getTimeFormat(context).format(new Date());
	}

	public String getMessage() {
		return mMessage;
	}

	public ECategory getCategory() {
		return mCategory;
	}

	public EType getType() {
		return mType;
	}

	public boolean getNotifBar() {
		return mNotifBar;
	}

	@Override
	public String toString() {
		return mTime + " " + mType + " [" + mCategory + "] " + mMessage;
	}
}
