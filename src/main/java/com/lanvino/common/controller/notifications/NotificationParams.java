package com.lanvino.common.controller.notifications;

import android.graphics.Bitmap;

/** What the notifications handler puts into the notification it is building. */
public class NotificationParams {

	/** Kinds of notification; the ordinal doubles as the id of a kind's single notification. */
	public enum ENotificationType {
		Ongoing,
		Call,
		IncomingCall,
		IncomingCallSilent,
		MissedCall,
		CallReminder,
		VoiceMail,
		UnreadIM,
		UnreadSMS,
		FileTransfer,
		FileTransferMultiple,
		XmppSubscRequest,
		RemoteDebug,
		RemoteSync,
		DevPushAccStatus
	}

	/** The call a call notification is about. */
	public static class CallNotification {
		public final String remoteUri;
		public final String displayName;
		public final int callId;
		public final int accountId;

		public CallNotification(String remoteUri, String displayName, int callId, int accountId) {
			this.remoteUri = remoteUri;
			this.displayName = displayName;
			this.callId = callId;
			this.accountId = accountId;
		}
	}

	public int notificationID;
	public int iconResId;
	public String tickerText;
	public String contentTitle;
	public String contentText;
	public String secondaryText;
	public int count;
	public String intentAction;
	public ENotificationType type;
	public Bitmap avatar;
	public boolean soundVibration;
	public int priority;
	public long now;
	public int flags;
	public String channelId;
	public long imConversationId;
	public Object data;
}
