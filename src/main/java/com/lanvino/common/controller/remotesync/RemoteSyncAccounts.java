/*
 * Listens for account controller events on behalf of remote sync. It registers itself as an
 * observer on construction and never detaches itself, but all five callbacks have empty bodies, so
 * account changes reach it without producing any effect.
 */
package com.lanvino.common.controller.remotesync;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.util.IObservable;

public class RemoteSyncAccounts implements IAccountsCtrlObserver {

    public RemoteSyncAccounts(RemoteSync remoteSync, IObservable<IAccountsCtrlObserver> iObservable) {
        // Registration happens in the constructor, so the observable holds this instance from
        // construction onward.
        iObservable.attachObserver(this);
    }

    @Override
    public void onAccountsChanged(AccountsChangeInfo accountsChangeInfo) {

    }

    @Override
    public void onAccountStatusChanged(final Account account, final boolean b) {

    }

    @Override
    public void onVpnConnectionFailed(final int i, final String s) {

    }

    @Override
    public void onPrimaryAccountChanged(final Account account) {

    }

    @Override
    public void onAccountVMNumberChanged(final VoiceMail acc) {

    }
}
