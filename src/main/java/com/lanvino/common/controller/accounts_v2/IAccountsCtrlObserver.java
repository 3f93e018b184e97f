/*
 * Controller callbacks of v2 accounts: one when an account's overall registration state changes,
 * one when one of its registration channels changes state, and one when the accounts change,
 * described by AccountsChangeInfo.
 */
package com.lanvino.common.controller.accounts_v2;

import com.lanvino.common.controller.IRealCtrlObserver;
import com.lanvino.common.controller.accounts_v2.core.Account;
import com.lanvino.common.controller.accounts_v2.core.AccountsChangeInfo;
import com.lanvino.common.controller.accounts_v2.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts_v2.core.registration.channels.IRegistrationChannelState;

public interface IAccountsCtrlObserver extends IRealCtrlObserver {
	void onStateChanged(Account account, ERegistrationState state);

	void onChannelStateChanged(Account account, IRegistrationChannelState state);

	void onAccountsChanged(AccountsChangeInfo changeInfo);
}
