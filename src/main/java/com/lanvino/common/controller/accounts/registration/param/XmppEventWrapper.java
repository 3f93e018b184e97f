package com.lanvino.common.controller.accounts.registration.param;

import com.counterpath.sdk.pb.Xmpp;

/** An SDK XMPP account status as statechart parameter. */
public class XmppEventWrapper extends EventWrapperParam {
	public XmppEventWrapper(Xmpp.XmppAccountEvents.XmppAccountStatusChangedEvent event) {
		super(event.getAccountStatus(), 0, event.getErrorStatusCode(), null);
	}
}
