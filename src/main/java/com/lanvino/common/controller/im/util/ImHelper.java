package com.lanvino.common.controller.im.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.TextUtils;

import com.lanvino.common.controller.im.refactoring.db.entities.InstantMessageData;

/** Helpers for incoming instant messages. */
public final class ImHelper {
	private ImHelper() {
	}

	/** The text of a received message: HTML bodies become plain text, others are kept; null gives "". */
	@NonNull
	public static String processIncomingMessage(@Nullable String contents, @Nullable String contentType) {
		if (contents == null) {
			return "";
		}
		if (contentType != null && contentType.toLowerCase().contains("html")) {
			return Html.fromHtml(contents).toString().trim();
		}
		return contents;
	}

	/**
	 * The same message delivered twice (e.g. by push and by the stack): same external id, or, without
	 * ids, same conversation, sender and text within the same second.
	 */
	public static boolean isDuplicate(@NonNull InstantMessageData message, @Nullable InstantMessageData last) {
		if (last == null) {
			return false;
		}
		if (!TextUtils.isEmpty(message.getExternalId()) || !TextUtils.isEmpty(last.getExternalId())) {
			return TextUtils.equals(message.getExternalId(), last.getExternalId());
		}
		return TextUtils.equals(message.getMessage(), last.getMessage())
				&& TextUtils.equals(message.getRemoteAddress(), last.getRemoteAddress())
				&& message.getTime() / 1000 == last.getTime() / 1000;
	}
}
