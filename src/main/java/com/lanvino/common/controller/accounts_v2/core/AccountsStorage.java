/*
 * Keeps an in-memory array of accounts in step with the settings slots and reports each change as
 * an AccountsChangeInfo. readAccounts reloads the slots and compares them with memory. Create,
 * update and delete change memory and the slot together and return what they did. Public access is
 * synchronized on the storage, and the licence checker decides whether accounts may stay or become
 * enabled.
 */
package com.lanvino.common.controller.accounts_v2.core;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lanvino.common.R;
import com.lanvino.common.controller.accounts_v2.core.filters.IAccountsFilter;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.controller.settings.core.types.AbstractSettingValue;
import com.lanvino.common.util.Log;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the v2 accounts in the settings slots Account0..AccountN (slot index = account id, the
 * same stored form as the v1 accounts) and the primary account's nickname in
 * PrimaryAccountNickname. Every change is written back at once.
 */
public class AccountsStorage {
	private static final String TAG = "AccountsStorage";
	/**
	 * Upper bound on the slots used, whatever MaxAccounts says.
	 */
	private static final int SLOT_COUNT = 26;

	/** Why a storage action was refused. */
	enum EStorageError implements IAccountError {
		NotFound,
		NoFreeSlot,
		EmptyMandatoryField,
		LicenseCheckFailed;

		@Override
		public String getMessage(Context context, AccountData accountData) {
			// Only LicenseCheckFailed has a localized text, and only when a context is given;
			// every other case returns the constant's name, such as "NoFreeSlot".
			if (this == LicenseCheckFailed && context != null) {
				return context.getString(R.string.tLicenseVerificationDidNotPass);
			}
			return name();
		}
	}

	private final Settings mSettings;
	private final Context mContext;
	/**
	 * Not final: setLicenseChecker replaces it, and readAccounts, createAccount and updateAccount
	 * read it at call time.
	 */
	private ILicenseChecker mLicenseChecker;
	private final Account[] mAccounts;

	public AccountsStorage(@NonNull Settings settings, @NonNull Context context, @NonNull ILicenseChecker licenseChecker) {
		mSettings = settings;
		mContext = context;
		mLicenseChecker = licenseChecker;
		// MaxAccounts is clamped to 0..SLOT_COUNT, so 30 gives 26 slots and -1 gives none; the
		// first readAccounts then fills the array, and its result is dropped.
		mAccounts = new Account[Math.max(0, Math.min(SLOT_COUNT, settings.getInt(ESetting.MaxAccounts)))];
		readAccounts();
	}

	/** The app's licence check, once registration starts (until then the one given at construction). */
	void setLicenseChecker(@NonNull ILicenseChecker licenseChecker) {
		mLicenseChecker = licenseChecker;
	}

	private static ESetting slot(int i) {
		// Enum.valueOf throws IllegalArgumentException for a name that has no constant; callers
		// keep i below mAccounts.length, which is at most 26.
		return ESetting.valueOf("Account" + i);
	}

	/**
	 * The settings the accounts follow: the slots and the primary account, and the general settings that the
	 * registration channels watch (each channel picks its own), so every setting.
	 */
	public Set<ESetting> getAccountSettings() {
		// EnumSet.allOf builds a new set on each call, so the caller may change it.
		return EnumSet.allOf(ESetting.class);
	}

	/** Whether one of the slots that hold the accounts changed. */
	public boolean isAccountSettingChanged(Set<ESetting> changed) {
		// Only slots inside the clamped count are checked, and PrimaryAccountNickname is not one
		// of them.
		for (int i = 0; i < mAccounts.length; i++) {
			if (changed.contains(slot(i))) {
				return true;
			}
		}
		return false;
	}

	@Nullable
	private Map<String, Object> readSlot(int i) {
		AbstractSettingValue value = mSettings.getSettingValue(slot(i));
		// A slot with no value, or with data that does not convert, reads as null, and
		// readAccounts treats it like an empty slot.
		AccountData data = value == null ? null : (AccountData) value.convert(null, AccountData.class);
		return data == null ? null : data.getAccountSettings();
	}

	/**
	 * Reads every slot again: slots emptied or filled remove or add accounts, a changed slot
	 * updates the account in memory. Without a licence, enabled accounts are disabled.
	 */
	public synchronized AccountsChangeInfo readAccounts() {
		AccountsChangeInfo changes = new AccountsChangeInfo();
		// Read once per pass, so every slot in one call sees the same answer.
		boolean licensed = mLicenseChecker.isLicensed();
		for (int i = 0; i < mAccounts.length; i++) {
			Map<String, Object> stored = readSlot(i);
			// An empty slot with an account still in memory means the slot was cleared since the
			// last read, so the account is reported as removed.
			if (stored == null || stored.isEmpty()) {
				if (mAccounts[i] != null) {
					changes.removedAccounts.add(mAccounts[i]);
					mAccounts[i] = null;
				}
				continue;
			}
			if (mAccounts[i] == null) {
				AccountData data = new AccountData(stored);
				// The id is the slot index, which getAccount(int) and deleteAccount rely on.
				data.setId(i);
				mAccounts[i] = new Account(mContext, slot(i), data);
				changes.addedAccounts.add(mAccounts[i]);
			} else {
				AccountData fresh = new AccountData(stored);
				Set<EAccountSetting> changed = EnumSet.noneOf(EAccountSetting.class);
				AccountData data = mAccounts[i].getData();
				for (EAccountSetting s : EAccountSetting.values()) {
					// Every account setting is compared in its string form; for example, if only
					// Nickname differs, changed is {Nickname} and the account's settings are set
					// from the stored map.
					if (!data.getSettingValue(s).toString().equals(fresh.getSettingValue(s).toString())) {
						changed.add(s);
					}
				}
				if (!changed.isEmpty()) {
					// The same Account instance is kept and only its data is set, so anyone
					// holding that instance sees the new values.
					data.setAccountSettings(stored);
					changes.updatedAccounts.add(mAccounts[i]);
					changes.changedSettings.put(mAccounts[i], changed);
				}
			}
			// Applies to new and existing accounts alike, and the disabled value is written back
			// to the slot.
			if (!licensed && mAccounts[i].getBool(EAccountSetting.Enabled)) {
				mAccounts[i].getData().set(EAccountSetting.Enabled, false);
				writeAccount(mAccounts[i]);
				// An account already listed as added or updated is not listed a second time, and
				// its changed set is left as it is.
				if (!changes.addedAccounts.contains(mAccounts[i]) && !changes.updatedAccounts.contains(mAccounts[i])) {
					changes.updatedAccounts.add(mAccounts[i]);
					changes.changedSettings.put(mAccounts[i], EnumSet.of(EAccountSetting.Enabled));
				}
			}
		}
		return changes;
	}

	public synchronized List<Account> getAccounts() {
		List<Account> list = new ArrayList<>();
		for (Account a : mAccounts) {
			if (a != null) {
				list.add(a);
			}
		}
		return list;
	}

	public synchronized List<Account> getAccounts(IAccountsFilter filter) {
		List<Account> list = new ArrayList<>();
		for (Account a : getAccounts()) {
			if (filter.pass(a)) {
				list.add(a);
			}
		}
		return list;
	}

	@Nullable
	public synchronized Account getAccount(int id) {
		return id >= 0 && id < mAccounts.length ? mAccounts[id] : null;
	}

	@Nullable
	public synchronized Account getAccount(String identifier) {
		for (Account a : getAccounts()) {
			if (a.getIdentifier().equals(identifier)) {
				return a;
			}
		}
		return null;
	}

	@Nullable
	public synchronized Account getAccountByNickname(String nickname) {
		for (Account a : getAccounts()) {
			// If nicknames repeat, the first match in slot order wins.
			if (a.getStr(EAccountSetting.Nickname).equals(nickname)) {
				return a;
			}
		}
		return null;
	}

	@Nullable
	public synchronized Account getPrimaryAccount() {
		// When the stored nickname matches no account, for example after the primary was deleted,
		// the account in the lowest slot is used; the result is null only when there are no
		// accounts.
		Account primary = getAccountByNickname(mSettings.getStr(ESetting.PrimaryAccountNickname));
		if (primary == null) {
			List<Account> accounts = getAccounts();
			primary = accounts.isEmpty() ? null : accounts.get(0);
		}
		return primary;
	}

	public synchronized void setPrimaryAccount(Account account) {
		// Ignored unless this exact instance is the one stored at its id, so a stale or foreign
		// Account changes nothing.
		if (getAccount(account.getId()) == account) {
			mSettings.set(ESetting.PrimaryAccountNickname, account.getStr(EAccountSetting.Nickname));
		}
	}

	/** Stores a new account made from the template in the first free slot; nickname "acc_<slot>"; disabled without a licence. */
	public synchronized AccountsChangeInfo createAccount(AccountTemplate template) {
		AccountsChangeInfo changes = new AccountsChangeInfo();
		int free = 0;
		// Scans for the lowest empty slot; for example, with slots 0 and 1 taken the new account
		// gets slot 2 and the nickname "acc_2".
		while (free < mAccounts.length && mAccounts[free] != null) {
			free++;
		}
		// When every slot is taken, nothing is stored and only the error is returned.
		if (free == mAccounts.length) {
			Log.e(TAG, "createAccount - no free slot");
			changes.error = EStorageError.NoFreeSlot;
			return changes;
		}
		AccountData data = new AccountData(template);
		data.setId(free);
		data.set(EAccountSetting.Nickname, "acc_" + free);
		if (!mLicenseChecker.isLicensed()) {
			data.set(EAccountSetting.Enabled, false);
		}
		mAccounts[free] = new Account(mContext, slot(free), data);
		writeAccount(mAccounts[free]);
		changes.addedAccounts.add(mAccounts[free]);
		return changes;
	}

	/**
	 * Applies the transaction's values. Enabling needs a licence and the mandatory fields; a
	 * refused action leaves the account unchanged.
	 */
	public synchronized AccountsChangeInfo updateAccount(Account account, AccountData.Transaction transaction,
			IAccountError.EAccountErrorSource source) {
		AccountsChangeInfo changes = new AccountsChangeInfo();
		// Same identity check as in setPrimaryAccount: an account not stored at its own id gets
		// NotFound.
		if (getAccount(account.getId()) != account) {
			changes.error = EStorageError.NotFound;
			return changes;
		}
		if (source == IAccountError.EAccountErrorSource.ActionEnable) {
			if (!mLicenseChecker.isLicensed()) {
				changes.error = EStorageError.LicenseCheckFailed;
				return changes;
			}
			for (EAccountSetting s : new EAccountSetting[] {EAccountSetting.UserName, EAccountSetting.Domain}) {
				// A value pending in the transaction takes precedence over the stored one, so a
				// transaction that fills UserName can enable in the same call; a null or empty
				// value fails.
				Object v = transaction.mChanges.containsKey(s) ? transaction.mChanges.get(s) : account.getStr(s);
				if (v == null || TextUtils.isEmpty(v.toString())) {
					changes.error = EStorageError.EmptyMandatoryField;
					return changes;
				}
			}
		}
		// Read before any value is set, so it can be compared with the primary nickname
		// afterwards.
		String oldNickname = account.getStr(EAccountSetting.Nickname);
		Set<EAccountSetting> changed = EnumSet.noneOf(EAccountSetting.class);
		for (Map.Entry<EAccountSetting, Object> e : transaction.mChanges.entrySet()) {
			// Only keys whose set call returns true are reported as changed.
			if (account.getData().set(e.getKey(), e.getValue())) {
				changed.add(e.getKey());
			}
		}
		// Renaming the primary account carries the new nickname into PrimaryAccountNickname;
		// otherwise that setting would match no account.
		if (changed.contains(EAccountSetting.Nickname) && oldNickname.equals(mSettings.getStr(ESetting.PrimaryAccountNickname))) {
			mSettings.set(ESetting.PrimaryAccountNickname, account.getStr(EAccountSetting.Nickname));
		}
		if (!changed.isEmpty()) {
			writeAccount(account);
			changes.updatedAccounts.add(account);
			changes.changedSettings.put(account, changed);
		}
		return changes;
	}

	public synchronized AccountsChangeInfo deleteAccount(Account account) {
		AccountsChangeInfo changes = new AccountsChangeInfo();
		if (getAccount(account.getId()) != account) {
			changes.error = EStorageError.NotFound;
			return changes;
		}
		// Checked before the slot is cleared, because afterwards getPrimaryAccount would fall back
		// to another account; this also covers an account that was primary only through that
		// fallback.
		boolean wasPrimary = getPrimaryAccount() == account;
		mAccounts[account.getId()] = null;
		// Clears the stored slot; PrimaryAccountNickname is left unchanged, and getPrimaryAccount
		// falls back when it matches no account.
		mSettings.set(slot(account.getId()), null);
		changes.removedAccounts.add(account);
		changes.primaryAccountChanged = wasPrimary;
		return changes;
	}

	public synchronized void writeAccount(Account account) {
		account.saveTo(mSettings);
	}
}
