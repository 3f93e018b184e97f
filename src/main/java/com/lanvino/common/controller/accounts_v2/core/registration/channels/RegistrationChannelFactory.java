/*
 * Maps each ERegistrationChannel constant to its concrete channel class and builds it with the
 * same context, phone, account data, observer and initial state. Each built channel starts its own
 * registration thread in its constructor, so every call creates a new running thread.
 */
package com.lanvino.common.controller.accounts_v2.core.registration.channels;

import android.content.Context;
import android.support.annotation.NonNull;

import com.lanvino.common.controller.accounts_v2.core.AccountData;
import com.lanvino.common.controller.accounts_v2.core.registration.channels.legacy_push.LegacyPushRegistrationChannelImpl;
import com.lanvino.common.controller.accounts_v2.core.registration.channels.public_push.PublicPushRegistrationChannelImpl;
import com.lanvino.common.controller.accounts_v2.core.registration.channels.sip.SipRegistrationChannelImpl;
import com.lanvino.common.controller.accounts_v2.core.registration.channels.sms_api.SmsApiRegistrationChannelImpl;
import com.lanvino.common.controller.accounts_v2.core.registration.channels.stretto_tunnel.StrettoTunnelRegistrationChannelImpl;
import com.lanvino.common.controller.accounts_v2.core.registration.channels.xmpp.XmppRegistrationChannelImpl;
import com.lanvino.common.util.Log;
import com.counterpath.sdk.android.SipPhoneAndroid;

public class RegistrationChannelFactory {

	// Constants

	private static final String TAG = "RegistrationChannelFactory";


	// Static methods

	public static AbstractRegistrationChannel createInstance(ERegistrationChannel channel, @NonNull Context context, @NonNull SipPhoneAndroid sipPhoneAndroid, @NonNull AccountData accountData, @NonNull IRegistrationChannelObserver observer, IRegistrationChannelState channelData) {

		// A null channel makes this switch throw NullPointerException instead of reaching the
		// default branch.
		switch (channel)
		{
			case Sip           : return new SipRegistrationChannelImpl(context, sipPhoneAndroid, accountData, observer, channelData);
			case Xmpp          : return new XmppRegistrationChannelImpl(context, sipPhoneAndroid, accountData, observer, channelData);
			case SmsApi        : return new SmsApiRegistrationChannelImpl(context, sipPhoneAndroid, accountData, observer, channelData);
			case PublicPush    : return new PublicPushRegistrationChannelImpl(context, sipPhoneAndroid, accountData, observer, channelData);
			case LegacyPush    : return new LegacyPushRegistrationChannelImpl(context, sipPhoneAndroid, accountData, observer, channelData);
			// channelData becomes the channel's initial state. Each implementation may cast it to
			// its own state enum, as LegacyPushRegistrationChannelImpl does, so it must match the
			// channel or be null.
			case StrettoTunnel : return new StrettoTunnelRegistrationChannelImpl(context, sipPhoneAndroid, accountData, observer, channelData);

			// Reached only for a constant with no case above. Callers then get null, not a
			// channel, and the error is only logged.
			default:
				Log.e(TAG, "Unknown registration channel: " + channel);
				return null;
		}
	}
}
