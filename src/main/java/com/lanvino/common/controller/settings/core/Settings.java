package com.lanvino.common.controller.settings.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.controller.settings.acctemplates.AccountTemplatesProvider;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.core.defaults.SettingDefaults;
import com.lanvino.common.controller.settings.core.storage.ESettingDataOrigin;
import com.lanvino.common.controller.settings.core.types.AbstractSettingValue;
import com.lanvino.common.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The app's settings: typed values of every ESetting, persisted in SharedPreferences (each value as
 * JSON text under the setting's name) so they survive restarts. Unset settings read as their
 * defaults. Changes are committed in transactions; each commit that changes anything tells the
 * observers once, with the changed settings, and publishes them on {@link SettingsObservable}.
 * While an owner (a provisioned user) is set, values are written under "owner/name" and read from there
 * first, then from the global values; with the owner "" the global values are used again.
 */
public class Settings extends AbstractSettingsReader<ESetting> implements ISettingsCtrlActions {

	private static final String TAG = "Settings";
	private static final String PREFS_VALUES = "settings";
	private static final String PREFS_ORIGINS = "settings_origins";
	/** Owner key; setting names never start with an underscore. */
	private static final String KEY_OWNER = "_owner";

	private static Settings sInstance;

	private final Context mContext;
	private final SharedPreferences mValues;
	private final SharedPreferences mOrigins;
	private final Map<ESetting, AbstractSettingValue> mCache = new EnumMap<>(ESetting.class);
	private final Map<ISettingsObserver, Set<ESetting>> mObservers = new LinkedHashMap<>();
	private AccountTemplatesProvider mTemplates;

	private Settings(Context context) {
		mContext = context;
		mValues = context.getSharedPreferences(PREFS_VALUES, Context.MODE_PRIVATE);
		mOrigins = context.getSharedPreferences(PREFS_ORIGINS, Context.MODE_PRIVATE);
	}

	public static synchronized Settings get(Context context) {
		if (sInstance == null) {
			Context app = context.getApplicationContext();
			sInstance = new Settings(app != null ? app : context);
		}
		return sInstance;
	}

	/** Drops the observers and the instance; the next {@link #get(Context)} reads the stored values again. */
	public void destroy() {
		synchronized (Settings.class) {
			if (sInstance == this) {
				sInstance = null;
			}
		}
		synchronized (this) {
			mObservers.clear();
			mCache.clear();
		}
	}

	//region Values

	@Override
	public synchronized AbstractSettingValue getSettingValue(@NonNull ESetting setting) {
		AbstractSettingValue value = mCache.get(setting);
		if (value == null) {
			value = load(setting);
			mCache.put(setting, value);
		}
		return value;
	}

	/** The setting's key for the current owner. */
	private String key(ESetting setting) {
		String owner = getOwner();
		return owner.isEmpty() ? setting.name() : owner + "/" + setting.name();
	}

	private AbstractSettingValue load(ESetting setting) {
		String stored = mValues.getString(key(setting), mValues.getString(setting.name(), null));
		if (stored != null) {
			AbstractSettingValue value = setting.getType().getInstance();
			try {
				value.deserialize(stored);
				return value;
			} catch (RuntimeException e) {
				Log.w(TAG, "load() - unreadable value of " + setting.name() + ", using the default", e);
			}
		}
		return defaultValueOf(setting);
	}

	@Override
	public void set(@NonNull ESetting setting, Object value) {
		Transaction t = startTransaction();
		t.set(setting, value);
		t.commitUpdates();
	}

	@Override
	public Transaction startTransaction() {
		return new Transaction();
	}

	@Override
	public ISettingsReader<ESetting> getDefaultValues() {
		return SettingDefaults.get(mContext);
	}

	/** Writes the values in one edit and notifies once about those that changed. */
	private void commit(Map<ESetting, AbstractSettingValue> updates, ESettingDataOrigin origin) {
		Set<ESetting> changed = EnumSet.noneOf(ESetting.class);
		synchronized (this) {
			SharedPreferences.Editor values = mValues.edit();
			SharedPreferences.Editor origins = mOrigins.edit();
			for (Map.Entry<ESetting, AbstractSettingValue> e : updates.entrySet()) {
				ESetting setting = e.getKey();
				AbstractSettingValue value = e.getValue();
				String text = value.serialize();
				String old = getSettingValue(setting).serialize();
				values.putString(key(setting), text);
				origins.putString(key(setting), origin.name());
				mCache.put(setting, value);
				if (!equalValues(setting, old, text)) {
					changed.add(setting);
				}
			}
			values.apply();
			origins.apply();
		}
		if (!changed.isEmpty()) {
			Log.d(TAG, "commit() - changed " + changed);
			notifyChanged(changed);
		}
	}

	/** Encrypted texts differ on every write, so values are compared after reading them back. */
	private static boolean equalValues(ESetting setting, String oldText, String newText) {
		if (oldText.equals(newText)) {
			return true;
		}
		AbstractSettingValue a = setting.getType().getInstance();
		AbstractSettingValue b = setting.getType().getInstance();
		try {
			a.deserialize(oldText);
			b.deserialize(newText);
		} catch (RuntimeException e) {
			return false;
		}
		return a.isSet() && b.isSet() && a.toString().equals(b.toString());
	}

	//endregion

	//region Observers

	@Override
	public synchronized void attachObserver(ISettingsObserver observer, Set<ESetting> settings) {
		mObservers.put(observer, settings == null ? EnumSet.allOf(ESetting.class) : EnumSet.copyOf(settings));
	}

	@Override
	public synchronized void detachObserver(ISettingsObserver observer) {
		mObservers.remove(observer);
	}

	private void notifyChanged(Set<ESetting> changed) {
		Map<ISettingsObserver, Set<ESetting>> observers;
		synchronized (this) {
			observers = new LinkedHashMap<>(mObservers);
		}
		for (Map.Entry<ISettingsObserver, Set<ESetting>> e : observers.entrySet()) {
			Set<ESetting> relevant = EnumSet.noneOf(ESetting.class);
			for (ESetting s : changed) {
				if (e.getValue().contains(s)) {
					relevant.add(s);
				}
			}
			if (!relevant.isEmpty()) {
				e.getKey().onSettingsChanged(Collections.unmodifiableSet(relevant));
			}
		}
		SettingsObservable.publish(Collections.unmodifiableSet(changed));
	}

	//endregion

	//region Owner

	@Override
	public synchronized String getOwner() {
		return mValues.getString(KEY_OWNER, "");
	}

	/** Switches to the owner's values; the settings that read otherwise now are reported as changed. */
	@Override
	public void setOwner(String owner) {
		String value = owner == null ? "" : owner;
		List<ISettingsObserver> observers;
		Set<ESetting> changed = EnumSet.noneOf(ESetting.class);
		synchronized (this) {
			String old = getOwner();
			if (value.equals(old)) {
				return;
			}
			Map<ESetting, String> before = new EnumMap<>(ESetting.class);
			for (ESetting setting : ESetting.values()) {
				if (mValues.contains(old + "/" + setting.name()) || mValues.contains(value + "/" + setting.name())) {
					before.put(setting, getSettingValue(setting).serialize());
				}
			}
			mValues.edit().putString(KEY_OWNER, value).apply();
			mCache.clear();
			for (Map.Entry<ESetting, String> e : before.entrySet()) {
				if (!equalValues(e.getKey(), e.getValue(), getSettingValue(e.getKey()).serialize())) {
					changed.add(e.getKey());
				}
			}
			observers = new ArrayList<>(mObservers.keySet());
		}
		for (ISettingsObserver observer : observers) {
			observer.onOwnerChanged();
		}
		if (!changed.isEmpty()) {
			notifyChanged(changed);
		}
	}

	//endregion

	//region Account templates

	private synchronized AccountTemplatesProvider templates() {
		if (mTemplates == null) {
			mTemplates = new AccountTemplatesProvider(mContext);
		}
		return mTemplates;
	}

	@Override
	public AccountTemplate getGenericTemplate(EAccountType type) {
		return templates().getGenericTemplate(type);
	}

	@Override
	public AccountTemplate getProvisionedTemplate(EAccountType type) {
		return templates().getProvisionedTemplate(type);
	}

	@Override
	public List<AccountTemplate> getAccountTemplates(EAccountType type, EAccTemplateType templateType) {
		return templates().getAccountTemplates(type, templateType);
	}

	@Override
	public AccountTemplate getAccountTemplate(ISettingsReader<EAccountSetting> account) {
		return templates().getAccountTemplate(account);
	}

	//endregion

	/**
	 * Values set here are read back by this transaction at once, and reach the settings (and the
	 * observers, in one notification) on {@link #commitUpdates()}.
	 */
	public class Transaction extends AbstractSettingsReader<ESetting> implements ISettings<ESetting> {

		private final Map<ESetting, AbstractSettingValue> mUpdates = new LinkedHashMap<>();
		private ESettingDataOrigin mOrigin = ESettingDataOrigin.User;

		Transaction() {
		}

		@Override
		public void set(@NonNull ESetting setting, Object value) {
			AbstractSettingValue holder = setting.getType().getInstance();
			holder.assign(value);
			mUpdates.put(setting, holder);
		}

		@Override
		public AbstractSettingValue getSettingValue(@NonNull ESetting setting) {
			AbstractSettingValue value = mUpdates.get(setting);
			return value != null ? value : Settings.this.getSettingValue(setting);
		}

		/** Marks who writes these values (stored with them). */
		public Transaction useOrigin(ESettingDataOrigin origin) {
			mOrigin = origin;
			return this;
		}

		public void commitUpdates() {
			Map<ESetting, AbstractSettingValue> updates = new LinkedHashMap<>(mUpdates);
			mUpdates.clear();
			commit(updates, mOrigin);
		}
	}
}
