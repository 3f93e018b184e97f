package com.lanvino.common.controller.accounts;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.core.types.AbstractSettingValue;
import com.lanvino.common.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Keeps the accounts in the settings slots Account0..AccountN (one account's settings a slot, the
 * slot index being the account id) and the primary account's nickname in PrimaryAccountNickname.
 * The in-memory accounts are the ones handed out; every change is written back at once.
 */
public class AccountsPersister {
	private static final String TAG = "AccountsPersister";
	private static final int SLOT_COUNT = 26;

	private final ISettingsCtrlActions mSettings;
	private final Account[] mAccounts;
	/** What each slot held when last read or written, to tell real changes. */
	private final Map<String, Object>[] mStored;

	@SuppressWarnings("unchecked")
	public AccountsPersister(ISettingsCtrlActions settings) {
		mSettings = settings;
		int slots = Math.max(0, Math.min(SLOT_COUNT, settings.getInt(ESetting.MaxAccounts)));
		mAccounts = new Account[slots];
		mStored = new Map[slots];
		reloadAccounts();
	}

	private static ESetting slot(int i) {
		return ESetting.valueOf("Account" + i);
	}

	@Nullable
	private Map<String, Object> readSlot(int i) {
		AbstractSettingValue value = mSettings.getSettingValue(slot(i));
		Account stored = value == null ? null : (Account) value.convert(null, Account.class);
		return stored == null ? null : stored.getAccountSettings();
	}

	private void writeSlot(int i) {
		Map<String, Object> settings = mAccounts[i] == null ? null : mAccounts[i].getAccountSettings();
		mStored[i] = settings;
		mSettings.set(slot(i), settings);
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

	public List<Account> getAccounts(EAccountType type) {
		return getAccounts(a -> a.getType() == type);
	}

	@Nullable
	public synchronized Account getAccount(IAccountsFilter filter) {
		for (Account a : getAccounts()) {
			if (filter.pass(a)) {
				return a;
			}
		}
		return null;
	}

	@Nullable
	public Account getAccount(String nickname) {
		return nickname == null ? null : getAccount(a -> nickname.equals(a.getStr(EAccountSetting.Nickname)));
	}

	@Nullable
	public synchronized Account getAccount(int id) {
		return id >= 0 && id < mAccounts.length ? mAccounts[id] : null;
	}

	/** Stores a new account made from the template in the first free slot; nickname "acc_<slot>". */
	public synchronized AccountsChangeInfo addAccount(AccountTemplate template) {
		AccountsChangeInfo changes = new AccountsChangeInfo();
		int free = 0;
		while (free < mAccounts.length && mAccounts[free] != null) {
			free++;
		}
		if (free == mAccounts.length) {
			Log.e(TAG, "addAccount - no free slot");
			changes.result = EAccountResult.NotFound;
			return changes;
		}
		Account account = new Account(template);
		account.setId(free);
		account.set(EAccountSetting.Nickname, "acc_" + free);
		account.clearReregisterRequired();
		mAccounts[free] = account;
		writeSlot(free);
		changes.addedAccounts.add(account);
		changes.primaryAccountChanged = updatePrimary();
		return changes;
	}

	/** Writes the account's values into the stored account of the same id. */
	public synchronized AccountsChangeInfo updateAccount(Account account) {
		AccountsChangeInfo changes = new AccountsChangeInfo();
		Account stored = getAccount(account.getId());
		if (stored == null) {
			changes.result = EAccountResult.NotFound;
			return changes;
		}
		if (stored != account) {
			for (Map.Entry<String, Object> e : account.getAccountSettings().entrySet()) {
				stored.set(EAccountSetting.valueOf(e.getKey()), e.getValue());
			}
		}
		Map<String, Object> settings = stored.getAccountSettings();
		if (!sameSettings(settings, mStored[stored.getId()])) {
			Map<String, Object> old = mStored[stored.getId()];
			Object oldNickname = old == null ? null : old.get(EAccountSetting.Nickname.name());
			if (oldNickname != null && oldNickname.toString().equals(mSettings.getStr(ESetting.PrimaryAccountNickname))) {
				mSettings.set(ESetting.PrimaryAccountNickname, stored.getStr(EAccountSetting.Nickname));
			}
			writeSlot(stored.getId());
			changes.updatedAccounts.add(stored);
		}
		stored.clearReregisterRequired();
		account.clearReregisterRequired();
		changes.primaryAccountChanged = updatePrimary();
		return changes;
	}

	public synchronized AccountsChangeInfo removeAccount(Account account) {
		AccountsChangeInfo changes = new AccountsChangeInfo();
		Account stored = getAccount(account.getId());
		if (stored == null) {
			changes.result = EAccountResult.NotFound;
			return changes;
		}
		mAccounts[stored.getId()] = null;
		writeSlot(stored.getId());
		changes.removedAccounts.add(stored);
		changes.primaryAccountChanged = updatePrimary();
		return changes;
	}

	/**
	 * Reads every slot again. A slot that changed replaces the values of the account in memory
	 * (its run-time status is kept); slots emptied or filled remove or add accounts.
	 */
	public synchronized AccountsChangeInfo reloadAccounts() {
		AccountsChangeInfo changes = new AccountsChangeInfo();
		for (int i = 0; i < mAccounts.length; i++) {
			Map<String, Object> settings = readSlot(i);
			if (settings == null || settings.isEmpty()) {
				if (mAccounts[i] != null) {
					changes.removedAccounts.add(mAccounts[i]);
					mAccounts[i] = null;
				}
			} else if (mAccounts[i] == null) {
				mAccounts[i] = new Account(settings);
				mAccounts[i].setId(i);
				changes.addedAccounts.add(mAccounts[i]);
			} else if (!sameSettings(settings, mAccounts[i].getAccountSettings())) {
				Account fresh = new Account(settings);
				for (Map.Entry<String, Object> e : fresh.getAccountSettings().entrySet()) {
					mAccounts[i].set(EAccountSetting.valueOf(e.getKey()), e.getValue());
				}
				changes.updatedAccounts.add(mAccounts[i]);
			}
			mStored[i] = mAccounts[i] == null ? null : mAccounts[i].getAccountSettings();
		}
		changes.primaryAccountChanged = updatePrimary();
		return changes;
	}

	/** Equal keys and values, a value compared by its text (a read-back 5 equals "5"). */
	private static boolean sameSettings(Map<String, Object> a, Map<String, Object> b) {
		if (a == null || b == null) {
			return a == b;
		}
		if (!a.keySet().equals(b.keySet())) {
			return false;
		}
		for (Map.Entry<String, Object> e : a.entrySet()) {
			if (!String.valueOf(e.getValue()).equals(String.valueOf(b.get(e.getKey())))) {
				return false;
			}
		}
		return true;
	}

	@Nullable
	public synchronized Account getPrimaryAccount() {
		return getAccount(mSettings.getStr(ESetting.PrimaryAccountNickname));
	}

	/** @return true if the primary account changed */
	public synchronized boolean setPrimaryAccount(Account account) {
		Account stored = account == null ? null : getAccount(account.getId());
		if (stored == null || stored == getPrimaryAccount()) {
			return false;
		}
		mSettings.set(ESetting.PrimaryAccountNickname, stored.getStr(EAccountSetting.Nickname));
		return true;
	}

	/**
	 * Keeps a primary account while there are accounts: when the primary is gone or disabled the
	 * first enabled SIP account, else the first enabled account, else the first account takes over.
	 */
	private boolean updatePrimary() {
		String nickname = mSettings.getStr(ESetting.PrimaryAccountNickname);
		Account primary = getAccount(nickname);
		Account candidate = primary;
		if (primary == null || !primary.isEnabled()) {
			Account enabled = getAccount(a -> a.isEnabled() && a.getType() == EAccountType.Sip);
			if (enabled == null) {
				enabled = getAccount(IAccountsFilter.ENABLED);
			}
			if (enabled != null) {
				candidate = enabled;
			} else if (primary == null) {
				candidate = getAccount(IAccountsFilter.ALL);
			}
		}
		String newNickname = candidate == null ? "" : candidate.getStr(EAccountSetting.Nickname);
		if (TextUtils.equals(newNickname, nickname == null ? "" : nickname)) {
			return false;
		}
		mSettings.set(ESetting.PrimaryAccountNickname, newNickname);
		return true;
	}
}
