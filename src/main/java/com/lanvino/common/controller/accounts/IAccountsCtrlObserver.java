/*
 * Callbacks of the accounts controller for account list changes, a new primary account, status
 * changes with a push tunnel flag, voicemail changes and VPN failures with code and text.
 */
package com.lanvino.common.controller.accounts;

import com.lanvino.common.controller.IRealCtrlObserver;

public interface IAccountsCtrlObserver extends IRealCtrlObserver {
	void onAccountsChanged(AccountsChangeInfo changes);

	void onPrimaryAccountChanged(Account account);

	void onAccountStatusChanged(Account account, boolean isPushTunnel);

	void onAccountVMNumberChanged(VoiceMail voiceMail);

	void onVpnConnectionFailed(int errorCode, String errorDesc);
}
