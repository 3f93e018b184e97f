/*
 * Holds a channel's error code and text. getMessage returns the stored text whatever the context,
 * while toString joins the channel, the code and the text for logging.
 */
package com.lanvino.common.controller.accounts_v2.core.registration.channels;

import android.content.Context;

import com.lanvino.common.controller.accounts_v2.core.AccountData;

/** A channel error with the server's code and text. */
public class RegistrationChannelError implements IRegistrationChannelError {
	private final ERegistrationChannel mChannel;
	private final int mCode;
	private final String mMessage;

	public RegistrationChannelError(ERegistrationChannel channel, int code, String message) {
		mChannel = channel;
		mCode = code;
		mMessage = message;
	}

	@Override
	public String getMessage(Context context, AccountData accountData) {
		return mMessage;
	}

	@Override
	public String toString() {
		return mChannel + " error " + mCode + ": " + mMessage;
	}
}
