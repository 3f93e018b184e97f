package com.lanvino.common.controller.notifications;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

/** What the notifications handler puts into the notification it is building. */
public class NotificationParams {

	/** Kinds of notification; the ordinal doubles as the id of a kind's single notification. */
	public enum ENotificationType implements Parcelable {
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
		DevPushAccStatus;

		// Parcelable, so a notice's dismiss intent carries its kind.
		public static final Creator<ENotificationType> CREATOR = new Creator<ENotificationType>() {
			@Override
			public ENotificationType createFromParcel(Parcel source) {
				return values()[source.readInt()];
			}

			@Override
			public ENotificationType[] newArray(int size) {
				return new ENotificationType[size];
			}
		};

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(ordinal());
		}
	}

	/** The call a call notification is about. */
	public static class CallNotification {
		public final String remoteUri;
		public final String displayName;
		public final int callId;
		public final String accountId;

		public CallNotification(String remoteUri, String displayName, int callId, String accountId) {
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
