/*
 * Callbacks an IAccountsProvider gives its observers: one account's status, or a change of the
 * accounts.
 */
package com.lanvino.common.controller.accounts;

public interface IAccountsProviderObserver {
	void onAccountStatusChanged(Account account);

	void onAccountsChanged(AccountsChangeInfo changes);
}
