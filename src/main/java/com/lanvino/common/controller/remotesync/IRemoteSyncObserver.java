/*
 * Callbacks for connect and disconnect, sync errors as a code plus message, finished syncs and
 * range fetches, and account or owner changes.
 */
package com.lanvino.common.controller.remotesync;

/** Events of the remote-sync engine (RemoteSync). */
public interface IRemoteSyncObserver {

	void onConnected();

	void onDisconnected();

	void onSyncError(String errorCode, String errorMessage);

	void onRemoteSyncCompleted();

	void onFetchRangeCompleted();

	void onSyncableAccountsChanged();

	void onRegisterSmsApiAccount();

	void onSyncAccountsDisabled();

	void onOwnerChanged();
}
