/*
 * Each error keeps a string resource id, and getMessage turns that id into localized text.
 */
package com.lanvino.common.controller.accounts_v2.core.registration.channels.public_push;

import android.content.Context;

import com.lanvino.common.R;
import com.lanvino.common.controller.accounts_v2.core.AccountData;
import com.lanvino.common.controller.accounts_v2.core.registration.channels.IRegistrationChannelError;

/** Errors of the push server's REST calls. */
public enum EPublicPushRegistrationError implements IRegistrationChannelError {
	PushRegistrationFailed(R.string.tPushRegistrationFailed),
	PushUnregistrationFailed(R.string.tPushUnregistrationFailed),
	PushCreationFailed(R.string.tPushCreationFailed);

	private final int mTextId;

	EPublicPushRegistrationError(int textId) {
		mTextId = textId;
	}

	@Override
	public String getMessage(Context context, AccountData accountData) {
		// Without a context it returns an empty string, not null.
		return context == null ? "" : context.getString(mTextId);
	}
}
