/*
 * Collects what one account-store operation did: a result code, the accounts added, removed and
 * updated, and whether the primary account changed.
 */
package com.lanvino.common.controller.accounts;

import java.util.ArrayList;
import java.util.List;

/** What one change of the stored accounts did. */
public class AccountsChangeInfo {
	/**
	 * Starts as Success; an operation that fails sets another code, such as NotFound.
	 */
	public EAccountResult result = EAccountResult.Success;
	/**
	 * The lists are public and mutable, and the getters return them themselves, not copies.
	 */
	public final List<Account> addedAccounts = new ArrayList<>();
	public final List<Account> removedAccounts = new ArrayList<>();
	public final List<Account> updatedAccounts = new ArrayList<>();
	public boolean primaryAccountChanged;

	public EAccountResult getResult() {
		return result;
	}

	public List<Account> getAddedAccounts() {
		return addedAccounts;
	}

	public List<Account> getRemovedAccounts() {
		return removedAccounts;
	}

	/**
	 * Returns updatedAccounts; the method name differs from the field.
	 */
	public List<Account> getChangedAccounts() {
		return updatedAccounts;
	}

	public boolean hasAddedAccounts() {
		return !addedAccounts.isEmpty();
	}

	public boolean hasRemovedAccounts() {
		return !removedAccounts.isEmpty();
	}

	public boolean hasUpdatedAccounts() {
		return !updatedAccounts.isEmpty();
	}

	/**
	 * primaryAccountChanged is not part of this check, so a change of the primary account alone
	 * reports no changes.
	 */
	public boolean hasChanges() {
		return hasAddedAccounts() || hasRemovedAccounts() || hasUpdatedAccounts();
	}

	public boolean isPrimaryAccountChanged() {
		return primaryAccountChanged;
	}
}
