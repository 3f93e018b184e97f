/*
 * Records the result of one change to the stored accounts: added, removed and updated accounts,
 * the changed settings of each updated account, a flag for a primary-account switch, and an error.
 * AccountsStorage fills the public fields and returns the object, and observers read it through
 * the has and get methods.
 */
package com.lanvino.common.controller.accounts_v2.core;

import com.lanvino.common.controller.settings.EAccountSetting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** What one change of the stored v2 accounts did, or the error that stopped it. */
public class AccountsChangeInfo {
	public final List<Account> addedAccounts = new ArrayList<>();
	public final List<Account> removedAccounts = new ArrayList<>();
	public final List<Account> updatedAccounts = new ArrayList<>();
	/** Per updated account, the settings that changed. */
	public final Map<Account, Set<EAccountSetting>> changedSettings = new HashMap<>();
	public IAccountError error;
	public boolean primaryAccountChanged;

	public boolean hasError() {
		return error != null;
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
	 * An error alone does not count as a change, but primaryAccountChanged alone does.
	 */
	public boolean hasChanges() {
		return hasAddedAccounts() || hasRemovedAccounts() || hasUpdatedAccounts() || primaryAccountChanged;
	}

	public List<Account> getAddedAccounts() {
		return addedAccounts;
	}

	public List<Account> getRemovedAccounts() {
		return removedAccounts;
	}

	public List<Account> getUpdatedAccounts() {
		return updatedAccounts;
	}

	/**
	 * Accounts with no entry, such as added or removed ones, get an empty immutable set rather
	 * than null.
	 */
	public Set<EAccountSetting> getChangedSettings(Account account) {
		Set<EAccountSetting> settings = changedSettings.get(account);
		return settings == null ? Collections.<EAccountSetting>emptySet() : settings;
	}
}
