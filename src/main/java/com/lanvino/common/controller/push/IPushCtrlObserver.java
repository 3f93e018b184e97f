/*
 * Callbacks the push controller sends to its observers: push-server state changes of one account,
 * the outcome of a test push with its id, and the end of a push-initiated shutdown.
 */
package com.lanvino.common.controller.push;

import com.lanvino.common.controller.IRealCtrlObserver;
import com.lanvino.common.controller.accounts.Account;

/** Observer of the push controller. */
public interface IPushCtrlObserver extends IRealCtrlObserver {

	/** Push-server (Stretto) state of one account. */
	enum EStrettoAccountStatus {
		StrettoAccountCreated,
		StrettoAccountDeleted,
		StrettoAccountPushRegistered,
		StrettoAccountPushUnregistered
	}

	void onStrettoAccountStatusChange(Account account, EStrettoAccountStatus status);

	void onPushTestStatus(boolean isSuccess, String pnsHandle);

	void onPushInitiatedShutdown();
}
