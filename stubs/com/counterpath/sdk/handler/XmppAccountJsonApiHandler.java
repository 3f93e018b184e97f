/** Stand-in for the CounterPath SDK (com.counterpath.sdk, not served by any registry): callbacks of the XMPP account proxy (cloud XMPP agent). */
package com.counterpath.sdk.handler;

import com.counterpath.sdk.pb.Xmpp;

public interface XmppAccountJsonApiHandler {
    void onAccountStateEvent(int apiHandle, Xmpp.XmppAccountJsonApiEvents.XmppAccountStateEvent event);

    class XmppAccountJsonApiHandlerAdapter implements XmppAccountJsonApiHandler {
        @Override
        public void onAccountStateEvent(int apiHandle, Xmpp.XmppAccountJsonApiEvents.XmppAccountStateEvent event) {
        }
    }
}
