/*
 * Converts app account data into the SDK's account, conversation and XMPP settings objects, and
 * turns the SDK's numeric registration status into the app's EAccountStatus. Every method is
 * static and builds its result fresh from its arguments, so results depend only on what the caller
 * passes. Callers build settings with the map*Settings methods before handing them to the SDK, and
 * feed the SDK's status and reason codes to mapAccountStatus when registration state changes.
 */
package com.lanvino.common.sdkwrapper;

import android.content.Context;
import android.text.TextUtils;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.branding.ESipTransportType;
import com.counterpath.sdk.pb.Conversation;
import com.counterpath.sdk.pb.Xmpp;

/**
 * Maps app account settings to SDK settings, and SDK status codes to the app's account status.
 */
public final class TypeMapping {
    /**
     * Only static members; no instances.
     */
    private TypeMapping() {
    }

    /** 1 auto, 2 UDP, 3 TCP, 4 TLS. */
    static int mapTransport(ESipTransportType transport) {
        if (transport == null) {
            return 1;
        }
        // Switches on the constant's name, so any transport other than UDP, TCP or TLS falls back
        // to 1 (auto), like null does.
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

    public static com.counterpath.sdk.pb.Account.AccountSettings mapAccountSettings(Context context, Account account, ISettingsCtrlActions settings,
                                                                                    boolean wifi, boolean vpnActive, String tunnelUrl, String tunnelSessionId, String tunnelToken) {
        // Each string setting is copied as the account returns it, and the transport enum is first
        // turned into its SDK number by mapTransport.
        com.counterpath.sdk.pb.Account.AccountSettings s = new com.counterpath.sdk.pb.Account.AccountSettings()
                .setUsername(account.getStr(EAccountSetting.UserName))
                .setDomain(account.getStr(EAccountSetting.Domain))
                .setPassword(account.getStr(EAccountSetting.Password))
                .setDisplayName(account.getStr(EAccountSetting.DisplayName))
                .setAuthUsername(account.getStr(EAccountSetting.AuthName))
                .setOutboundProxy(account.getStr(EAccountSetting.OutProxy))
                .setSipTransportType(mapTransport(account.getEnum(EAccountSetting.SipTransport, ESipTransportType.class)));
        // The tunnel block is attached only when a tunnel URL is given; null or "" leaves the
        // settings without one. The session id and token are passed on unchecked.
        if (!TextUtils.isEmpty(tunnelUrl)) {
            s.setTunnelConfig(new com.counterpath.sdk.pb.Account.TunnelConfig().setUseTunnel(true).setTunnelType(1)
                    .setStrettoTunnelURL(tunnelUrl).setStrettoTunnelSessionID(tunnelSessionId).setStrettoTunnelToken(tunnelToken));
        }
        return s;
    }

    public static Conversation.ConversationSettings mapConversationSettings(Account account, ISettingsCtrlActions settings, boolean wifi, boolean vpnActive) {
        // NAT traversal (mode 1) on cell data and behind a VPN; none on WiFi.
        int mode = !wifi || vpnActive ? 1 : 0;
        return new Conversation.ConversationSettings().setNatTraversalMode(mode).setNatTraversalServerSource(mode == 0 ? 0 : 1);
    }

    public static Xmpp.XmppAccountSettings mapXmppAccountSettings(Account account) {
        // Only user name, domain, password and resource are set; every other XMPP setting keeps
        // the SDK default.
        return new Xmpp.XmppAccountSettings()
                .setUsername(account.getStr(EAccountSetting.UserName))
                .setDomain(account.getStr(EAccountSetting.Domain))
                .setPassword(account.getStr(EAccountSetting.Password))
                .setResource(account.getStr(EAccountSetting.XmppResource));
    }

    /**
     * SDK status 1 registered, 2 failure, 3 unregistered, 4 registering, 5 unregistering,
     * 6 waiting, 7 refreshing; reason 1 (no network) and 2 (restricted network) turn an
     * unregistered account into a failed one.
     */
    public static EAccountStatus mapAccountStatus(int status, int reason) {
        switch (status) {
            case 1:
            // Refreshing (7) counts as registered, so an account renewing its registration does
            // not read as dropped.
            case 7:
                return EAccountStatus.Registered;
            case 2:
                return EAccountStatus.RegistrationFailed;
            case 3:
                // Example: status 3 with reason 1 gives RegistrationFailed, while status 3 with
                // reason 0 gives Unregistered.
                return reason == 1 || reason == 2 ? EAccountStatus.RegistrationFailed : EAccountStatus.Unregistered;
            case 4:
            case 6:
                return EAccountStatus.TryingToRegister;
            case 5:
                // Unregistering (5) maps to Deregistered, a different status from Unregistered
                // (3).
                return EAccountStatus.Deregistered;
            default:
                // Any status code not listed is treated as a failure.
                return EAccountStatus.RegistrationFailed;
        }
    }
}
