/*
 * Holds one v2 account's settings as typed values keyed by EAccountSetting and converts them to
 * and from a map keyed by setting name. Reads go through getSettingValue, which falls back to the
 * setting's default; writes go through put, which wraps each value in a new holder of the
 * setting's type and tells whether it changed. A lock on the value map guards every read and write
 * of it. Registration channel states are held apart from the settings.
 */
package com.lanvino.common.controller.accounts_v2.core;

import com.lanvino.common.controller.accounts_v2.core.registration.channels.ERegistrationChannel;
import com.lanvino.common.controller.accounts_v2.core.registration.channels.IRegistrationChannelState;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.core.AbstractSettingsReader;
import com.lanvino.common.controller.settings.core.types.AbstractSettingValue;
import com.lanvino.common.util.Log;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/**
 * The settings of one v2 account (stored in its AccountN slot as setting name to value) and the
 * last known states of its registration channels, which live in memory only.
 */
public class AccountData extends AbstractSettingsReader<EAccountSetting> {
	private static final String TAG = "AccountData";

	/**
	 * Holds only settings that were put; a missing one reads as its default through
	 * getSettingValue and is left out of getAccountSettings.
	 */
	private final Map<EAccountSetting, AbstractSettingValue> mValues = new EnumMap<>(EAccountSetting.class);
	/**
	 * -1 until the package calls setId.
	 */
	private int mId = -1;
	private Map<ERegistrationChannel, IRegistrationChannelState> mRegistrationState;

	/** Changes collected for one update; AccountsStorage applies them. */
	public class Transaction {
		/**
		 * A second set of the same setting replaces the first; nothing here touches the account's
		 * stored values.
		 */
		final Map<EAccountSetting, Object> mChanges = new EnumMap<>(EAccountSetting.class);

		public void set(EAccountSetting setting, Object value) {
			mChanges.put(setting, value);
		}

		AccountData getAccountData() {
			return AccountData.this;
		}
	}

	/**
	 * Copies only settings the template contains; the rest stay absent and read as defaults, and
	 * the id stays -1.
	 */
	public AccountData(AccountTemplate template) {
		for (EAccountSetting setting : EAccountSetting.values()) {
			if (template.containsSetting(setting)) {
				put(setting, template.getSettingValue(setting));
			}
		}
	}

	/** Read back from the stored form (setting name to value). */
	public AccountData(Map<String, Object> settings) {
		setAccountSettings(settings);
	}

	public int getId() {
		return mId;
	}

	void setId(int id) {
		mId = id;
	}

	public EAccountType getType() {
		return getEnum(EAccountSetting.Type, EAccountType.class);
	}

	/** Identifies the account by its address, user@domain. */
	public String getIdentifier() {
		// Example: UserName "bob" and Domain "pbx" give "bob@pbx"; an unset part reads its default
		// string.
		return getStr(EAccountSetting.UserName) + "@" + getStr(EAccountSetting.Domain);
	}

	/**
	 * Copies under the lock into a new HashMap of enum name to raw value, the form the map
	 * constructor reads back; defaults never put are not included.
	 */
	public Map<String, Object> getAccountSettings() {
		Map<String, Object> settings = new HashMap<>();
		synchronized (mValues) {
			for (Map.Entry<EAccountSetting, AbstractSettingValue> e : mValues.entrySet()) {
				settings.put(e.getKey().name(), e.getValue().getValue());
			}
		}
		return settings;
	}

	public void setAccountSettings(Map<String, Object> settings) {
		synchronized (mValues) {
			// Clears first, so settings absent from the given map are dropped rather than kept.
			mValues.clear();
			for (Map.Entry<String, Object> e : settings.entrySet()) {
				try {
					// An unknown name makes valueOf throw IllegalArgumentException; that entry is
					// logged and skipped and the rest still load. put locks mValues again, which
					// Java's reentrant monitors allow.
					put(EAccountSetting.valueOf(e.getKey()), e.getValue());
				} catch (IllegalArgumentException ex) {
					Log.w(TAG, "unusable account setting " + e.getKey() + ": " + ex.getMessage());
				}
			}
		}
	}

	/**
	 * Returned as stored; null until setRegistrationState is called.
	 */
	public Map<ERegistrationChannel, IRegistrationChannelState> getRegistrationState() {
		return mRegistrationState;
	}

	public void setRegistrationState(Map<ERegistrationChannel, IRegistrationChannelState> state) {
		mRegistrationState = state;
	}

	@Override
	public AbstractSettingValue getSettingValue(EAccountSetting setting) {
		synchronized (mValues) {
			AbstractSettingValue value = mValues.get(setting);
			return value != null ? value : defaultValueOf(setting);
		}
	}

	/** Sets a value; returns true if it differs from the one before. */
	public boolean set(EAccountSetting setting, Object value) {
		return put(setting, value);
	}

	public Transaction getTransaction() {
		return new Transaction();
	}

	private boolean put(EAccountSetting setting, Object value) {
		// A new holder on each put, so a caller's AbstractSettingValue is never stored itself; it
		// is unwrapped to its raw value first.
		AbstractSettingValue holder = setting.getType().getInstance();
		holder.assign(value instanceof AbstractSettingValue ? ((AbstractSettingValue) value).getValue() : value);
		synchronized (mValues) {
			AbstractSettingValue old = mValues.put(setting, holder);
			// A first put counts as a change only if the holder is set; later puts compare string
			// forms, so storing the same value twice returns false.
			return old == null ? holder.isSet() : !old.toString().equals(holder.toString());
		}
	}
}
