package com.lanvino.common.controller.accounts;

import android.content.Context;
import android.text.TextUtils;

import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.core.AbstractSettingsReader;
import com.lanvino.common.controller.settings.core.types.AbstractSettingValue;
import com.lanvino.common.util.Log;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * One account: its settings (kept by AccountsPersister in a settings slot, keyed by setting name)
 * and its run-time registration state, which is not stored.
 */
public class Account extends AbstractSettingsReader<EAccountSetting> {
	private static final String TAG = "Account";

	/** Settings whose change needs no new registration: bookkeeping of the app. */
	private static final Set<EAccountSetting> NO_REREGISTER = EnumSet.of(EAccountSetting.Enabled,
			EAccountSetting.EnabledBefore, EAccountSetting.AccountName, EAccountSetting.NewVMCount,
			EAccountSetting.SavedVMCount, EAccountSetting.MwiWaitingMsg, EAccountSetting.Points,
			EAccountSetting.SeenRegistered, EAccountSetting.IsPushActive, EAccountSetting.IsPushRegistrationFailure,
			EAccountSetting.PushAccountUUID, EAccountSetting.PushAccountCreated, EAccountSetting.ServingClusterUrl,
			EAccountSetting.XmppPushAccountHandle);

	private final Map<EAccountSetting, AbstractSettingValue> mValues = new EnumMap<>(EAccountSetting.class);
	private int mId = -1;
	private EAccountStatus mAccountStatus;
	private boolean mReregisterRequired;
	private int mRegistrationErrorCode;
	private String mRegistrationErrorMessage = "";
	private int mActualTransportType;
	private String mSourceAddress = "";
	private int mLastSdkAccountStatus;
	private final Map<String, Integer> mSdkHandlesBySessionId = new HashMap<>();

	/** A new account with the template's values. */
	public Account(AccountTemplate template) {
		for (EAccountSetting setting : EAccountSetting.values()) {
			if (template.containsSetting(setting)) {
				put(setting, template.getSettingValue(setting));
			}
		}
		mAccountStatus = isEnabled() ? EAccountStatus.Unregistered : EAccountStatus.Disabled;
	}

	/** An account read back from its stored settings (setting name to value). */
	public Account(Map<String, Object> settings) {
		for (Map.Entry<String, Object> e : settings.entrySet()) {
			try {
				put(EAccountSetting.valueOf(e.getKey()), e.getValue());
			} catch (IllegalArgumentException ex) {
				Log.w(TAG, "unusable account setting " + e.getKey() + ": " + ex.getMessage());
			}
		}
		mAccountStatus = isEnabled() ? EAccountStatus.Unregistered : EAccountStatus.Disabled;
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

	/** The stored form: setting name to value. */
	public Map<String, Object> getAccountSettings() {
		Map<String, Object> settings = new HashMap<>();
		synchronized (mValues) {
			for (Map.Entry<EAccountSetting, AbstractSettingValue> e : mValues.entrySet()) {
				settings.put(e.getKey().name(), e.getValue().getValue());
			}
		}
		return settings;
	}

	public void copyValuesToTemplate(AccountTemplate template) {
		synchronized (mValues) {
			for (Map.Entry<EAccountSetting, AbstractSettingValue> e : mValues.entrySet()) {
				template.set(e.getKey(), e.getValue());
			}
		}
	}

	@Override
	public AbstractSettingValue getSettingValue(EAccountSetting setting) {
		synchronized (mValues) {
			AbstractSettingValue value = mValues.get(setting);
			return value != null ? value : defaultValueOf(setting);
		}
	}

	/** Stores a value in the setting's type; returns true if it differs from the one before. */
	private boolean put(EAccountSetting setting, Object value) {
		AbstractSettingValue holder = setting.getType().getInstance();
		holder.assign(value);
		synchronized (mValues) {
			AbstractSettingValue old = mValues.put(setting, holder);
			return old == null || !old.serialize().equals(holder.serialize());
		}
	}

	/** Sets a value; a changed registration setting marks the account for a new registration. */
	public void set(EAccountSetting setting, Object value) {
		if (put(setting, value) && !NO_REREGISTER.contains(setting)) {
			mReregisterRequired = true;
		}
	}

	public boolean isReregisterRequired() {
		return mReregisterRequired;
	}

	void clearReregisterRequired() {
		mReregisterRequired = false;
	}

	public EAccountStatus getAccountStatus() {
		return mAccountStatus;
	}

	/** A disabled account stays Disabled whatever its stack reports while logging out. */
	public void setAccountStatus(EAccountStatus status) {
		mAccountStatus = isEnabled() ? status : EAccountStatus.Disabled;
	}

	public boolean isEnabled() {
		return getBool(EAccountSetting.Enabled);
	}

	public boolean isRegistered() {
		return mAccountStatus.isRegistered();
	}

	/** Marks the account enabled; it then tries to register. */
	public void enable() {
		set(EAccountSetting.Enabled, true);
		mAccountStatus = EAccountStatus.TryingToRegister;
	}

	public void disable() {
		set(EAccountSetting.Enabled, false);
		mAccountStatus = EAccountStatus.Disabled;
	}

	/** Same type, user and domain (domain without case). */
	public boolean isMatching(Account other) {
		return isMatching(other.getType(), other.getStr(EAccountSetting.Domain), other.getStr(EAccountSetting.UserName));
	}

	public boolean isMatching(EAccountType type, String domain, String userName) {
		return getType() == type && getStr(EAccountSetting.UserName).equals(userName)
				&& getStr(EAccountSetting.Domain).equalsIgnoreCase(domain == null ? "" : domain);
	}

	/** The first empty setting an account of this type cannot register without, or null. */
	public EAccountSetting getMissingMandatoryField() {
		if (getType() == EAccountType.SmsApi) {
			return null;
		}
		for (EAccountSetting s : new EAccountSetting[] {EAccountSetting.UserName, EAccountSetting.Domain, EAccountSetting.Password}) {
			if (TextUtils.isEmpty(getStr(s))) {
				return s;
			}
		}
		return null;
	}

	public boolean getAllow3gCallAcc(Context context) {
		return !getBool(EAccountSetting.Disable3gCallAcc);
	}

	public boolean getAllowVoipCallAcc(Context context) {
		return !getBool(EAccountSetting.Disable3gCallAcc);
	}

	public void setRegistrationErrorCode(int code) {
		mRegistrationErrorCode = code;
	}

	public int getRegistrationErrorCode() {
		return mRegistrationErrorCode;
	}

	public void setRegistrationErrorMessage(String message) {
		mRegistrationErrorMessage = message;
	}

	public String getRegistrationErrorMessage() {
		return mRegistrationErrorMessage;
	}

	public void setActualTransportType(int transportType) {
		mActualTransportType = transportType;
	}

	public String getSourceAddress() {
		return mSourceAddress;
	}

	public void setSourceAddress(String sourceAddress) {
		mSourceAddress = sourceAddress;
	}

	public void setLastSdkAccountStatus(int status) {
		mLastSdkAccountStatus = status;
	}

	/** True while an SDK tunnel account exists for this account. */
	public boolean isStrettoTunnelAccountEnabled() {
		synchronized (mSdkHandlesBySessionId) {
			return !mSdkHandlesBySessionId.isEmpty();
		}
	}

	/** The SDK account handle created for a tunnel session, or -1. */
	public int getSdkHandleForSessionId(String sessionId) {
		synchronized (mSdkHandlesBySessionId) {
			Integer handle = mSdkHandlesBySessionId.get(sessionId);
			return handle == null ? -1 : handle;
		}
	}

	/** Records the SDK account of a tunnel session; a negative handle forgets the session. */
	public void setSdkHandleForSessionId(String sessionId, int handle) {
		synchronized (mSdkHandlesBySessionId) {
			if (handle < 0) {
				mSdkHandlesBySessionId.remove(sessionId);
			} else {
				mSdkHandlesBySessionId.put(sessionId, handle);
			}
		}
	}

	@Override
	public String toString() {
		return "Account " + mId + " " + getStr(EAccountSetting.Nickname) + " " + mAccountStatus;
	}
}
