/*
 * Chooses the registration manager class from the account's type and passes the same context, SDK
 * phone, observer, account data and background flag to its constructor.
 */
package com.lanvino.common.controller.accounts_v2.core.registration;

import android.content.Context;
import android.support.annotation.NonNull;

import com.lanvino.common.controller.accounts_v2.core.AccountData;
import com.lanvino.common.util.Log;
import com.counterpath.sdk.android.SipPhoneAndroid;

/** Makes the registration manager that fits an account's type. */
public class RegistrationManagerFactory {
	private static final String TAG = "RegistrationManagerFactory";

	/**
	 * Only the Sip, Xmpp and SmsApi types get a manager.
	 */
	public static AbstractRegistrationManager createInstance(Context context, @NonNull SipPhoneAndroid sipPhone,
			@NonNull IRegistrationManagerObserver observer, @NonNull AccountData accountData, boolean isAppInBackground) {
		switch (accountData.getType()) {
			case Sip:
				return new SipRegistrationManager(context, sipPhone, observer, accountData, isAppInBackground);
			case Xmpp:
				return new XmppRegistrationManager(context, sipPhone, observer, accountData, isAppInBackground);
			case SmsApi:
				return new SmsApiRegistrationManager(context, sipPhone, observer, accountData, isAppInBackground);
			default:
				// Any other type is logged and yields null, so callers must handle the case of no
				// manager.
				Log.e(TAG, "createInstance - unknown account type " + accountData.getType());
				return null;
		}
	}
}
