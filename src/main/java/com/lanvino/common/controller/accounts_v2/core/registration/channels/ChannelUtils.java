package com.lanvino.common.controller.accounts_v2.core.registration.channels;

import android.content.Context;
import android.text.TextUtils;

import com.lanvino.common.controller.accounts_v2.core.AccountData;
import com.lanvino.common.controller.accounts_v2.core.registration.channels.sip.ESipRegistrationState;
import com.lanvino.common.controller.accounts_v2.core.registration.channels.xmpp.EXmppRegistrationState;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.branding.EIpVersionType;
import com.lanvino.common.controller.settings.branding.ESipTransportType;
import com.lanvino.common.controller.settings.core.Settings;
import com.counterpath.sdk.pb.Account;
import com.counterpath.sdk.pb.Conversation;
import com.counterpath.sdk.pb.Xmpp;

import java.util.Arrays;

/** Maps v2 account data to SDK settings, and SDK status codes to channel states. */
public final class ChannelUtils {
	private ChannelUtils() {
	}

	/**
	 * SDK status 1 registered, 2 failure, 3 unregistered, 4 registering, 5 unregistering,
	 * 6 waiting, 7 refreshing; reason 1 (no network) and 2 (restricted network) make an
	 * unregistered account a failed one.
	 */
	public static ESipRegistrationState mapSdkStateToSipChannelState(int status, int reason) {
		switch (status) {
			case 1:
			case 7:
				return ESipRegistrationState.Registered;
			case 3:
				return reason == 1 || reason == 2 ? ESipRegistrationState.RegistrationFailed : ESipRegistrationState.Unregistered;
			case 4:
			case 6:
				return ESipRegistrationState.Registering;
			case 5:
				return ESipRegistrationState.Unregistering;
			default:
				return ESipRegistrationState.RegistrationFailed;
		}
	}

	public static EXmppRegistrationState mapSdkStateToXmppChannelState(int status) {
		switch (status) {
			case 1:
			case 7:
				return EXmppRegistrationState.Registered;
			case 3:
				return EXmppRegistrationState.Unregistered;
			case 5:
				return EXmppRegistrationState.Unregistering;
			case 4:
			case 6:
				return EXmppRegistrationState.Registering;
			default:
				return EXmppRegistrationState.RegistrationFailed;
		}
	}

	/** 1 auto, 2 UDP, 3 TCP, 4 TLS. */
	private static int mapTransport(ESipTransportType transport) {
		if (transport == null) {
			return 1;
		}
		switch (transport.name()) {
			case "UDP":
				return 2;
			case "TCP":
				return 3;
			case "TLS":
				return 4;
			default:
				return 1;
		}
	}

	/**
	 * The SDK settings of a SIP account for WiFi or cell: registration interval and IP version of
	 * that network; an IPv6 interface address given makes the account use IPv6 (version 2).
	 */
	public static Account.AccountSettings mapSipAccountSettings(Context context, AccountData data, Settings settings,
			boolean wifi, boolean vpnActive, String ipv6Address, String password) {
		EIpVersionType ipVersion = data.getEnum(wifi ? EAccountSetting.IpVersionTypeWifi : EAccountSetting.IpVersionTypeMobile,
				EIpVersionType.class);
		return new Account.AccountSettings()
				.setUsername(data.getStr(EAccountSetting.UserName))
				.setDomain(data.getStr(EAccountSetting.Domain))
				.setPassword(password)
				.setDisplayName(data.getStr(EAccountSetting.DisplayName))
				.setAuthUsername(data.getStr(EAccountSetting.AuthName))
				.setOutboundProxy(data.getStr(EAccountSetting.OutProxy))
				.setSipTransportType(mapTransport(data.getEnum(EAccountSetting.SipTransport, ESipTransportType.class)))
				.setRegistrationIntervalSeconds(data.getInt(wifi ? EAccountSetting.RegInterval : EAccountSetting.RegIntervalMobile))
				.setIpVersion(!TextUtils.isEmpty(ipv6Address) || ipVersion == EIpVersionType.IPv6 ? 2 : 1);
	}

	public static Conversation.ConversationSettings mapConversationSettings(AccountData data, Settings settings, boolean wifi, boolean vpnActive) {
		// NAT traversal (mode 1) on cell data and behind a VPN; none on WiFi.
		int mode = !wifi || vpnActive ? 1 : 0;
		return new Conversation.ConversationSettings().setNatTraversalMode(mode).setNatTraversalServerSource(mode == 0 ? 0 : 1);
	}

	public static Xmpp.XmppAccountSettings mapXmppAccountSettings(AccountData data, boolean wifi) {
		return new Xmpp.XmppAccountSettings()
				.setUsername(data.getStr(EAccountSetting.UserName))
				.setDomain(data.getStr(EAccountSetting.Domain))
				.setPassword(data.getStr(EAccountSetting.Password))
				.setResource(data.getStr(EAccountSetting.XmppResource));
	}

	/** True when both settings register the same way (so the SDK account need not be re-made). */
	public static boolean sipAccountSettingsCompare(Account.AccountSettings a, Account.AccountSettings b) {
		return TextUtils.equals(a.getUsername(), b.getUsername()) && TextUtils.equals(a.getDomain(), b.getDomain())
				&& TextUtils.equals(a.getPassword(), b.getPassword()) && TextUtils.equals(a.getDisplayName(), b.getDisplayName())
				&& TextUtils.equals(a.getAuthUsername(), b.getAuthUsername())
				&& TextUtils.equals(a.getOutboundProxy(), b.getOutboundProxy())
				&& a.getSipTransportType() == b.getSipTransportType()
				&& a.getRegistrationIntervalSeconds() == b.getRegistrationIntervalSeconds()
				&& a.getIpVersion() == b.getIpVersion() && a.getUseRegistrar() == b.getUseRegistrar()
				&& Arrays.equals(a.getAcceptedCertPublicKeys(), b.getAcceptedCertPublicKeys());
	}
}
