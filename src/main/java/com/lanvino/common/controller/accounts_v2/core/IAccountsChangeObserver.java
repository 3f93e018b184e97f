/*
 * Receives the result of each accounts change as an AccountsChangeInfo.
 */
package com.lanvino.common.controller.accounts_v2.core;

public interface IAccountsChangeObserver {
	void onAccountsChanged(AccountsChangeInfo changeInfo);
}
