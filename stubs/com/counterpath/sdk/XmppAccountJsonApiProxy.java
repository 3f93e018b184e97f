/** Stand-in for the CounterPath SDK (com.counterpath.sdk, not served by any registry): XMPP accounts kept on the cloud XMPP agent. */
package com.counterpath.sdk;

import com.counterpath.sdk.android.SipPhoneAndroid;
import com.counterpath.sdk.handler.XmppAccountJsonApiHandler;
import com.counterpath.sdk.pb.Xmpp;

import java.util.List;

public final class XmppAccountJsonApiProxy {
    private XmppAccountJsonApiProxy() {
    }

    /** Makes the proxy account; a handle the agent already knows gives that account back. */
    public static XmppAccount create(SipPhoneAndroid phone, Xmpp.XmppAccountSettings settings, int handle) {
        XmppAccount existing = handle > 0 ? XmppAccount.fromHandle(handle) : null;
        if (existing != null && existing.getPhone() == phone) {
            return existing;
        }
        return new XmppAccount(phone, settings, handle);
    }

    /** Reports every account the agent behind this phone holds, with its current state. */
    public static void requestStateAllAccounts(final int phoneHandle) {
        SipPhoneAndroid phone = SipPhoneAndroid.fromHandle(phoneHandle);
        if (phone == null) {
            return;
        }
        final Xmpp.XmppAccountJsonApiEvents.XmppAccountStateEvent event = new Xmpp.XmppAccountJsonApiEvents.XmppAccountStateEvent();
        for (XmppAccount a : XmppAccount.accountsOf(phone)) {
            event.addXmppAccountState(new Xmpp.XmppAccountJsonApiEvents.XmppAccountStateEvent.XmppAccountState()
                    .setAccount(a.handle().get())
                    .setAccountStatus(a.getStatus())
                    .setAccountSettings(a.getSettings()));
        }
        final List<XmppAccountJsonApiHandler> handlers = XmppAccount.getXmppAccountJsonApiHandlers(phone);
        if (handlers == null) {
            return;
        }
        SdkThread.post(() -> {
            for (XmppAccountJsonApiHandler h : handlers) {
                h.onAccountStateEvent(phoneHandle, event);
            }
        });
    }
}
