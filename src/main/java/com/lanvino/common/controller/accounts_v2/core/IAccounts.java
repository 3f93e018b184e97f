/*
 * Declares the account operations the rest of the app calls: lookups by id, identifier and
 * nickname, the primary account, create, update, delete, enable and disable, one account or all of
 * them, and the attaching of state and change observers.
 */
package com.lanvino.common.controller.accounts_v2.core;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.controller.accounts_v2.core.filters.IAccountsFilter;
import com.lanvino.common.controller.settings.branding.AccountTemplate;

import java.util.List;

/** The v2 accounts facade. */
public interface IAccounts {
	/** The account a create made (null when none was made) and the error, if any. */
	class CreateAccountResult {
		/**
		 * Null when the create failed; check getError before using it.
		 */
		private final Account mAccount;
		/**
		 * Null when the create succeeded.
		 */
		private final IAccountError mError;

		public CreateAccountResult(Account account, IAccountError error) {
			mAccount = account;
			mError = error;
		}

		public Account getAccount() {
			return mAccount;
		}

		public IAccountError getError() {
			return mError;
		}
	}

	@Nullable
	Account getAccount(int accId);

	@Nullable
	Account getAccount(String accountId);

	@Nullable
	Account getAccountByNickname(String nickname);

	@Nullable
	Account getPrimaryAccount();

	boolean isPrimaryAccount(@NonNull Account account);

	void setPrimaryAccount(@NonNull Account account);

	@NonNull
	List<Account> getAccounts();

	@NonNull
	List<Account> getAccounts(@NonNull IAccountsFilter filter);

	/**
	 * Never null per its annotation; a failure shows as a non-null error inside the result.
	 */
	@NonNull
	CreateAccountResult createAccount(@NonNull AccountTemplate template);

	void updateAccount(@NonNull Account account, @NonNull AccountData.Transaction transaction);

	void deleteAccount(@NonNull Account account);

	void enableAccount(@NonNull Account account);

	void disableAccount(@NonNull Account account);

	void enableAllAccounts();

	void disableAllAccounts();

	void attachStateObserver(@NonNull IAccountsStateObserver observer);

	void detachStateObserver(@NonNull IAccountsStateObserver observer);

	void attachChangeObserver(@NonNull IAccountsChangeObserver observer);

	void detachChangeObserver(@NonNull IAccountsChangeObserver observer);

	void updateAccountPoints(Account account);
}
