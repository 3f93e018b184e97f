package com.lanvino.common.controller.accounts.registration;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;

/** Told each account status a registration statechart reports. */
public interface IRegStatusObserver {
	/**
	 * @param sdkStatus SDK account status behind the change (0 when none)
	 * @param sdkReason SDK reason (1 no network, 2 restricted network)
	 * @param code      SIP/XMPP response code
	 * @param message   text for the user, null when there is none
	 */
	void onRegStatusChanged(Account account, EAccountStatus status, int sdkStatus, int sdkReason, int code, String message);
}
