package com.lanvino.common.controller.im;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.R;

/** Outcome of a send request: whether the message could be handed to the stack, and why not. */
public final class SendMessageResult {

	public enum EReason { Sent, NoConversation, NoActiveAccount, EmptyMessage }

	private final EReason mReason;
	@Nullable
	private final Long mMessageId;

	public SendMessageResult(@NonNull EReason reason, @Nullable Long messageId) {
		mReason = reason;
		mMessageId = messageId;
	}

	public boolean isAbleToSent() {
		return mReason == EReason.Sent;
	}

	@NonNull
	public EReason getReason() {
		return mReason;
	}

	/** The id of the stored outgoing message, when it was sent. */
	@Nullable
	public Long getMessageId() {
		return mMessageId;
	}

	@NonNull
	public String getErrorMessage(@NonNull Context context) {
		switch (mReason) {
			case NoConversation:
				return context.getString(R.string.tImSendNoConversation);
			case NoActiveAccount:
				return context.getString(R.string.tImSendNoActiveAccount);
			case EmptyMessage:
				return context.getString(R.string.tImSendEmptyMessage);
			default:
				return "";
		}
	}
}
