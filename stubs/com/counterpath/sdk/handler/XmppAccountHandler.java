/** Stand-in for the CounterPath SDK (com.counterpath.sdk, not served by any registry): XMPP account callbacks. */
package com.counterpath.sdk.handler;

import com.counterpath.sdk.XmppAccount;
import com.counterpath.sdk.pb.Xmpp;

public interface XmppAccountHandler {
    void onAccountStatusChangedEvent(XmppAccount account, Xmpp.XmppAccountEvents.XmppAccountStatusChangedEvent event);

    void onError(XmppAccount account, Xmpp.XmppAccountEvents.XmppErrorEvent event);

    void onLicensingError(XmppAccount account, Xmpp.XmppAccountEvents.XmppLicensingErrorEvent event);

    class XmppAccountHandlerAdapter implements XmppAccountHandler {
        @Override
        public void onAccountStatusChangedEvent(XmppAccount account, Xmpp.XmppAccountEvents.XmppAccountStatusChangedEvent event) {
        }

        @Override
        public void onError(XmppAccount account, Xmpp.XmppAccountEvents.XmppErrorEvent event) {
        }

        @Override
        public void onLicensingError(XmppAccount account, Xmpp.XmppAccountEvents.XmppLicensingErrorEvent event) {
        }
    }
}
