package com.lanvino.common.controller.accounts;

import android.support.annotation.NonNull;

import com.lanvino.common.util.IObservable;

import java.util.List;

/** Read access to the accounts, with observers of their changes. */
public interface IAccountsProvider extends IObservable<IAccountsProviderObserver> {
	@NonNull
	List<Account> getAccounts(@NonNull IAccountsFilter filter);
}
