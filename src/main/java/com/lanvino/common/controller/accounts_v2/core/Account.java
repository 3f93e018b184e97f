/*
 * Represents one configured account. Its settings live in an AccountData, which is loaded from or
 * saved to a settings store under one ESetting key and answers every typed setting read.
 * Registration starts only when initRegistration creates a manager through a factory. Before that,
 * the state, channel and error getters fall back to Unregistered, channel defaults or null and log
 * a warning. Manager callbacks clear the local error, copy channel states into the data and
 * forward the event to one state observer. An error set locally takes precedence over the
 * manager's error.
 */
package com.lanvino.common.controller.accounts_v2.core;

import android.content.Context;
import android.support.annotation.NonNull;

import com.lanvino.common.controller.accounts_v2.core.registration.AbstractRegistrationManager;
import com.lanvino.common.controller.accounts_v2.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts_v2.core.registration.IRegistrationManagerObserver;
import com.lanvino.common.controller.accounts_v2.core.registration.RegistrationManagerFactory;
import com.lanvino.common.controller.accounts_v2.core.registration.channels.ERegistrationChannel;
import com.lanvino.common.controller.accounts_v2.core.registration.channels.ERegistrationChannelData;
import com.lanvino.common.controller.accounts_v2.core.registration.channels.IRegistrationChannelError;
import com.lanvino.common.controller.accounts_v2.core.registration.channels.IRegistrationChannelState;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.Variant;
import com.lanvino.common.controller.settings.core.types.AbstractSettingValue;
import com.lanvino.common.util.Log;
import com.counterpath.sdk.SipAccount;
import com.counterpath.sdk.XmppAccount;
import com.counterpath.sdk.android.SipPhoneAndroid;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

public class Account  implements ISettingsReader<EAccountSetting> {
  private static final String    TAG                         = "Account";
  /**
   * Held weakly so the account does not keep the context alive. mContextRef.get() may return null
   * once the context is collected, and initRegistration passes that result straight to the
   * factory.
   */
  private WeakReference<Context> mContextRef;
  /**
   * The key under which this account's data is read and written in the settings store.
   */
  private ESetting               mSetting;
  private AccountData            mAccountData;
  private AbstractRegistrationManager mRegistrationManager;
  /**
   * Set through setError and returned by getError in preference to the manager's error. Any
   * registration state or channel callback clears it.
   */
  private IAccountError          mError;
  /**
   * Assigned only in initRegistration. The callbacks below use it, and they come from the manager
   * that is created in that same call.
   */
  private IAccountsStateObserver mStateObserver;
  private boolean                mHaveCall;

  private IRegistrationManagerObserver mRegistrationManagerObserver = new IRegistrationManagerObserver() {
    @Override
    public void onStateChanged(ERegistrationState state) {
      mError = null;
      mStateObserver.onStateChanged(Account.this, state);
    }

    @Override
    public void onChannelStateChanged(IRegistrationChannelState state) {
      mError = null;
      // Channel states are copied into the data before observers are told, so an observer that
      // reads getData inside the callback sees the new states.
      mAccountData.setRegistrationState(mRegistrationManager.getChannelStates());
      mStateObserver.onChannelStateChanged(Account.this, state);
    }
  };

  /**
   * Shared by the package constructors. It leaves mAccountData unset, so each caller must assign
   * it or load it.
   */
  private Account(@NonNull Context context, @NonNull ESetting setting) {
    mContextRef = new WeakReference<Context>(context);
    mSetting = setting;
  }

  Account(@NonNull Context context, @NonNull ESetting setting, @NonNull AccountData accountData) {
    this(context, setting);
    mAccountData = accountData;
  }

  Account(@NonNull Context context, @NonNull ESetting setting, @NonNull ISettings<ESetting> settings) {
    this(context, setting);
    loadFrom(settings);
  }

  Account(@NonNull Context context, @NonNull ESetting setting, @NonNull AccountTemplate template) {
    this(context, setting);
    mAccountData = new AccountData(template);
  }

  void loadFrom(@NonNull ISettings<ESetting> settings) {
    // Replaces the whole data object. Any reference taken earlier from getData keeps the old
    // values.
    mAccountData = (AccountData)settings.getSettingValue(mSetting).convert(null, AccountData.class);
  }

  void saveTo(@NonNull ISettings<ESetting> settings) {
    settings.set(mSetting, mAccountData.getAccountSettings());
  }

  /**
   * Calling this again replaces both the observer and the registration manager.
   */
  void initRegistration(@NonNull SipPhoneAndroid sipPhone, @NonNull IAccountsStateObserver stateObserver, boolean appInBackground) {
    mStateObserver = stateObserver;
    mRegistrationManager = RegistrationManagerFactory.createInstance(mContextRef.get(), sipPhone, mRegistrationManagerObserver, mAccountData, appInBackground);
  }

  AbstractRegistrationManager getRegistrationManager() {
    return mRegistrationManager;
  }

  public ERegistrationState getState() {
    if (mRegistrationManager != null) {
      return mRegistrationManager.getState();
    } else {
      Log.w(TAG, "getState - registration not initialized");
      return ERegistrationState.Unregistered;
    }
  }

  public IRegistrationChannelState getChannelState(ERegistrationChannel channel) {
    if (mRegistrationManager != null) {
      return mRegistrationManager.getChannelState(channel);
    } else {
      Log.w(TAG, "getChannelState - registration not initialized");
      return channel.getDefaultState();
    }
  }

  /**
   * A local error wins: if setError stored one, it is returned even when the manager reports
   * another. If neither holds an error, or there is no manager yet, the result is null.
   */
  public IAccountError getError() {
    if (mError != null) {
      return mError;
    } else if (mRegistrationManager != null) {
      return mRegistrationManager.getError();
    } else {
      return null;
    }
  }

  public boolean hasError() {
    return getError() != null;
  }

  /**
   * Unlike getError, this ignores the manager and reports only the error set locally.
   */
  IAccountError getErrorInternal() {
    return mError;
  }

  boolean hasErrorInternal() {
    return getErrorInternal() != null;
  }

  void setError(IAccountError error) {
    mError = error;
  }

  public IRegistrationChannelError getError(ERegistrationChannel channel) {
    if (mRegistrationManager != null) {
      return mRegistrationManager.getError(channel);
    } else {
      Log.w(TAG, "getError - registration not initialized");
      return null;
    }
  }

  public SipAccount getSdkSipAccount() {
    // The SDK getters each return null before initRegistration. After it, they read the SdkAccount
    // entry from that channel's data map and cast it to the SDK account type.
    return mRegistrationManager == null ? null : (SipAccount)mRegistrationManager.getChannelData(ERegistrationChannel.Sip).get(ERegistrationChannelData.SdkAccount);
  }

  public SipAccount getSdkStrettoTunnelAccount() {
    return mRegistrationManager == null ? null : (SipAccount)mRegistrationManager.getChannelData(ERegistrationChannel.StrettoTunnel).get(ERegistrationChannelData.SdkAccount);
  }

  public XmppAccount getSdkXmppAccount() {
    return mRegistrationManager == null ? null : (XmppAccount)mRegistrationManager.getChannelData(ERegistrationChannel.Xmpp).get(ERegistrationChannelData.SdkAccount);
  }

  public EAccountType getType() {
    return mAccountData.getType();
  }

  public int getId() {
    return mAccountData.getId();
  }

  public String getIdentifier() {
    return mAccountData.getIdentifier();
  }

  @Deprecated
  public String getNickname() {
    // Derived from the id, not stored. Id 7 gives "acc_7".
    return "acc_" + getId();
  }

  public AccountData getData() {
    return mAccountData;
  }

  void setData(AccountData data) {
    // Copies only the settings into the existing AccountData instead of replacing it, so the
    // object returned by getData stays the same instance.
    mAccountData.setAccountSettings(data.getAccountSettings());
  }

  public boolean haveCall() {
    return mHaveCall;
  }

  public void setHaveCall(boolean active) {
    // Only a real change is acted on. The manager hears onCallEnded only on a true-to-false change
    // and only after initRegistration. For example, setting true and then false twice reports the
    // call end once.
    if (active != mHaveCall) {
      mHaveCall = active;
      if (!mHaveCall && mRegistrationManager != null) {
        mRegistrationManager.onCallEnded();
      }
    }
  }

  @Override
  public String getStr(@NonNull EAccountSetting setting) {
    // Each typed reader forwards unchanged to the current AccountData, so the values include
    // settings copied in by setData.
    return mAccountData.getStr(setting);
  }

  @Override
  public int getInt(@NonNull EAccountSetting setting) {
    return mAccountData.getInt(setting);
  }

  @Override
  public long getLong(@NonNull EAccountSetting setting) {
    return mAccountData.getLong(setting);
  }

  @Override
  public float getFloat(@NonNull EAccountSetting setting) {
    return mAccountData.getFloat(setting);
  }

  @Override
  public boolean getBool(@NonNull EAccountSetting setting) {
    return mAccountData.getBool(setting);
  }

  @Override
  public Variant getVar(@NonNull EAccountSetting setting) {
    return mAccountData.getVar(setting);
  }

  @Override
  public Variant getVar(@NonNull EAccountSetting setting, Variant defaultValue) {
    return mAccountData.getVar(setting, defaultValue);
  }

  @Override
  public <T extends Enum<?>> T getEnum(@NonNull EAccountSetting setting, Type enumType) {
    return mAccountData.getEnum(setting, enumType);
  }

  @Override
  public <T> T[] getArray(@NonNull EAccountSetting setting, Type arrayType) {
    return mAccountData.getArray(setting, arrayType);
  }

  @Override
  public <T> T[] getArray(@NonNull EAccountSetting setting, T[] defaultValue) {
    return mAccountData.getArray(setting, defaultValue);
  }

  @Override
  public <T> List<T> getList(@NonNull EAccountSetting setting, Type arrayType) {
    return mAccountData.getList(setting, arrayType);
  }

  @Override
  public <T> List<T> getList(@NonNull EAccountSetting setting, List<T> defaultValue) {
    return mAccountData.getList(setting, defaultValue);
  }

  @Override
  public <K, V> Map<K, V> getMap(@NonNull EAccountSetting setting, Type keyType, Type valueType) {
    return mAccountData.getMap(setting, keyType, valueType);
  }

  @Override
  public <K, V> Map<K, V> getMap(@NonNull EAccountSetting setting, Map<K, V> defaultValue) {
    return mAccountData.getMap(setting, defaultValue);
  }

  @Override
  public AbstractSettingValue getSettingValue(@NonNull EAccountSetting setting) {
    return mAccountData.getSettingValue(setting);
  }

  @Override
  public <T> T getObject(@NonNull EAccountSetting setting, Class<T> customType) {
    return mAccountData.getObject(setting, customType);
  }
}
