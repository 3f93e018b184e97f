package com.lanvino.common.controller.accounts.registration.param;

import com.counterpath.sdk.pb.Account;

/** An SDK SIP account status as statechart parameter. */
public class SipEventWrapper extends EventWrapperParam {
	public SipEventWrapper(Account.AccountEvents.AccountStatusChangedEvent event) {
		super(event.getAccountStatus(), event.getAccountReason(), event.getSignalingStatusCode(), event.getSignalingResponseText());
	}
}
