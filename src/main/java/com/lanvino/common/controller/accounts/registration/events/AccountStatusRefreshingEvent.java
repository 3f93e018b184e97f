/*
 * Statechart event whose id is an SDK account status. The SIP and XMPP constructors copy the
 * status out of the SDK change event, so the caller picks the class that matches that status.
 */
package com.lanvino.common.controller.accounts.registration.events;

import com.counterpath.sdk.pb.Account;
import com.counterpath.sdk.pb.Xmpp;
import com.lanvino.common.util.statecharts.Event;

/** SDK account status 7. */
public class AccountStatusRefreshingEvent extends Event {
	public AccountStatusRefreshingEvent(int id) {
		super(id);
	}

	public AccountStatusRefreshingEvent(Account.AccountEvents.AccountStatusChangedEvent event) {
		super(event.getAccountStatus());
	}

	public AccountStatusRefreshingEvent(Xmpp.XmppAccountEvents.XmppAccountStatusChangedEvent event) {
		super(event.getAccountStatus());
	}
}
