/*
 * Drives one XMPP account of the counterpath SDK through its lifecycle for the registration layer:
 * create builds and configures the SDK account, register enables it, unregister disables it, and
 * delete detaches and removes it. Each step reports an EXmppRegistrationState to the observer.
 * Later SDK status events arrive through the handler field, which maps them to channel states.
 * Both login and that handler decide whether to report a data-connection error from the current
 * network type, the global Allow3gCall setting and the per-account mobile-data rule. create must
 * run first; until it does, and again after delete, register and unregister do nothing because the
 * SDK account field is null.
 */
package com.lanvino.common.controller.accounts_v2.core.registration.channels.xmpp;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.lanvino.common.R;
import com.lanvino.common.controller.accounts_v2.core.AccountData;
import com.lanvino.common.controller.accounts_v2.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts_v2.core.registration.actions.IRegistrationAction;
import com.lanvino.common.controller.accounts_v2.core.registration.channels.AbstractRegistrationChannel;
import com.lanvino.common.controller.accounts_v2.core.registration.channels.ChannelUtils;
import com.lanvino.common.controller.accounts_v2.core.registration.channels.ERegistrationChannel;
import com.lanvino.common.controller.accounts_v2.core.registration.channels.ERegistrationChannelData;
import com.lanvino.common.controller.accounts_v2.core.registration.channels.IRegistrationChannelObserver;
import com.lanvino.common.controller.accounts_v2.core.registration.channels.IRegistrationChannelState;
import com.lanvino.common.controller.accounts_v2.core.registration.channels.RegistrationChannelError;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.network.INetworkObserver;
import com.lanvino.common.network.NetworkModule;
import com.lanvino.common.util.AndroidUtils;
import com.lanvino.common.util.Log;
import com.counterpath.sdk.XmppAccount;
import com.counterpath.sdk.android.SipPhoneAndroid;
import com.counterpath.sdk.handler.XmppAccountHandler;
import com.counterpath.sdk.pb.Xmpp;

import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

public class XmppRegistrationChannelImpl extends AbstractRegistrationChannel {

    private final static String TAG = XmppRegistrationChannelImpl.class.getSimpleName();

    /**
     * Null until create and again after delete; login and logout check it, so they do nothing
     * outside that window.
     */
    private XmppAccount mSdkAccount;
    private NetworkModule mNetworkModule;

    public XmppRegistrationChannelImpl(@NonNull Context context, @NonNull SipPhoneAndroid sipPhone, @NonNull AccountData accountData, @NonNull IRegistrationChannelObserver observer, IRegistrationChannelState regChannelState) {
        super(context, sipPhone, accountData, observer, regChannelState);
        // Read in login and in every status event to learn the current connection type.
        mNetworkModule = BriaGraph.INSTANCE.getNetworkModule();
    }

    @Override
    public ERegistrationChannel getChannel() {
        return ERegistrationChannel.Xmpp;
    }

    @Override
    public void create() {
        createXmppAccount(mAccountDataRef.get());
    }

    @NonNull
    @Override
    public Map<ERegistrationChannelData, Object> getData() {
        // Adds the SDK account to the base map; the entry is null before create or after delete.
        Map<ERegistrationChannelData, Object> data = super.getData();
        data.put(ERegistrationChannelData.SdkAccount, mSdkAccount);
        return data;
    }

    @NonNull
    @Override
    public Set<EAccountSetting> getAccountSettings() {
        // Account settings tied to this channel, including Disable3gCallAcc, which
        // allowXmppOverMobileData reads.
        return EnumSet.of(
                EAccountSetting.UserName,
                EAccountSetting.Domain,
                EAccountSetting.Password,
                EAccountSetting.VerifyTlsCert,
                EAccountSetting.OutProxy,
                EAccountSetting.XmppResource,
                EAccountSetting.XmppKeepalive,
                EAccountSetting.XmppKeepAliveUsePing,
                EAccountSetting.XmppPriority,
                EAccountSetting.IpVersionTypeWifi,
                EAccountSetting.IpVersionTypeMobile,
                EAccountSetting.Disable3gCallAcc,
                EAccountSetting.CertPublicKeysRequired,
                EAccountSetting.CertPublicKeysAccepted
        );
    }

    @NonNull
    @Override
    public Set<ESetting> getGlobalSettings() {
        // Allow3gCall is the only global setting here; login and the status handler both consult
        // it.
        return EnumSet.of(ESetting.Allow3gCall);
    }

    @Override
    public void register() {
        login();
    }

    @Override
    public void unregister() {
        logout();
    }

    @Override
    public void delete() {
        cleanupSdkAccount();
    }

    @Override
    public void destroy() {

    }

    @Override
    protected void createAction(IRegistrationAction action) {

    }

    @Override
    protected void registerAction(IRegistrationAction action) {

    }

    @Override
    protected void unregisterAction(IRegistrationAction action) {

    }

    @Override
    protected void stateChangeAction(IRegistrationAction action) {

    }

    @Override
    protected void deleteAction(IRegistrationAction action) {

    }

    @Override
    protected void destroyAction(IRegistrationAction action) {

    }

    @Override
    protected ERegistrationState getState() { return null; }

    private void createXmppAccount(AccountData pAccountSettings) {

        Log.d(TAG, "Creating XMPP account " + pAccountSettings.getStr(EAccountSetting.Nickname));

        // The Wi-Fi state is sampled once, at creation, and passed into the settings mapping.
        Xmpp.XmppAccountSettings sdkAccountSettings = ChannelUtils.mapXmppAccountSettings(pAccountSettings, AndroidUtils.isWifiConnected(mContextRef.get()));
        mSdkAccount = XmppAccount.create(mSipPhoneAndroidRef.get(), sdkAccountSettings);
        // The handler is attached before ApplySettings, so status events from then on reach it;
        // the restriction starts cleared here and only login sets it.
        mSdkAccount.addHandler(xmppAccountHandler);
        mSdkAccount.setNetworkRestriction(2, false);
        mSdkAccount.ApplySettings();
        // Created is reported synchronously, before any SDK status event.
        mObserver.onStateChanged(EXmppRegistrationState.Created, null);
    }

    private void login() {
        // Without a created SDK account there is nothing to enable, and no state is reported.
        if (mSdkAccount == null)
            return;

        AccountData accountData = mAccountDataRef.get();
        Log.d(TAG, "Logging in XMPP account " + accountData.getStr(EAccountSetting.Nickname));

        INetworkObserver.ENetworkType networkType = mNetworkModule.getConnectionType();
        final boolean allow3gCall = Settings.get(mContextRef.get()).getBool(ESetting.Allow3gCall);
        final boolean allowXmppOverMobileData = allowXmppOverMobileData(mContextRef.get(), accountData);

        Log.d(TAG, "Current Network Type: " + networkType + ", Mobile Data Usage: " + allow3gCall
                + ", Mobile Data Usage For Xmpp Account: " + allowXmppOverMobileData);

        // The restriction is set before enable when either the global or the per-account rule
        // forbids mobile data; when both allow it, the value is left unchanged here.
        if (!allow3gCall || !allowXmppOverMobileData)
            mSdkAccount.setNetworkRestriction(2, true);

        // enable runs in every branch, including those below that report RegistrationFailed.
        mSdkAccount.enable();

        // && binds tighter than ||, so failure is reported when there is no network, or on mobile
        // when either rule forbids it. Example: MOBILE, Allow3gCall true and per-account rule
        // false gives the cellular message, while WIFI always reaches Registering.
        if (networkType == INetworkObserver.ENetworkType.MOBILE && (!allow3gCall || !allowXmppOverMobileData) || networkType == INetworkObserver.ENetworkType.NONE) {
            if (networkType == INetworkObserver.ENetworkType.NONE) {
                String desc = mContextRef.get().getString(R.string.tThereIsNoDataChannel);
                mObserver.onStateChanged(EXmppRegistrationState.RegistrationFailed, new RegistrationChannelError(ERegistrationChannel.Xmpp, -1, desc));
            } else {
                String desc = mContextRef.get().getString(R.string.tCellDataConnectionIsNotEnabled);
                // With FeatureGenband the cellular message comes from a different string resource.
                if (Settings.get(mContextRef.get()).getBool(ESetting.FeatureGenband))
                    desc = mContextRef.get().getString(R.string.tCellDataConnectionIsNotEnabledGenband);
                mObserver.onStateChanged(EXmppRegistrationState.RegistrationFailed, new RegistrationChannelError(ERegistrationChannel.Xmpp, -1, desc));
            }
        } else {
            mObserver.onStateChanged(EXmppRegistrationState.Registering, null);
        }
    }

    private void logout() {
        // Only disables the account; the handler and the SDK account stay, so a later register can
        // enable it again.
        if (mSdkAccount != null) {
            mSdkAccount.disable();
        }
    }

    private void cleanupSdkAccount() {
        if (mSdkAccount != null) {
            // The handler is removed before disable and removal, so SDK status events after this
            // point no longer reach this channel.
            mSdkAccount.removeHandler(xmppAccountHandler);
            mSdkAccount.disable();
            XmppAccount.removeAccount(mSdkAccount);
            mObserver.onStateChanged(EXmppRegistrationState.Deleted, null);
            // Clearing the field makes a second delete, and any later register or unregister, do
            // nothing.
            mSdkAccount = null;
        }
    }

    /**
     * Built during field initialization, before the constructor body runs, so it already exists
     * when create attaches it.
     */
    private XmppAccountHandler xmppAccountHandler = new XmppAccountHandler.XmppAccountHandlerAdapter() {
        @Override
        public void onAccountStatusChangedEvent(XmppAccount handler, Xmpp.XmppAccountEvents.XmppAccountStatusChangedEvent event) {

            Log.d(TAG, "xmpp onAccountStatusChangedEvent - " + event.getAccountStatus() + " " + event.toString() + " " + event.getErrorStatusCode() + " handle = " + handler.handle().get());
            INetworkObserver.ENetworkType networkType = mNetworkModule.getConnectionType();
            final boolean allow3gCall = Settings.get(mContextRef.get()).getBool(ESetting.Allow3gCall);
            final boolean allowXmppOverMobileData = allowXmppOverMobileData(mContextRef.get(), mAccountDataRef.get());

            // Same condition login uses: no network, or mobile while either mobile-data rule
            // forbids it.
            boolean offlineForData = (
                    networkType == INetworkObserver.ENetworkType.MOBILE && (!allow3gCall || !allowXmppOverMobileData)
                            || networkType == INetworkObserver.ENetworkType.NONE
            );

            String errorDesc = null;
            // An error description is attached only for account statuses 5 or 3 while
            // offlineForData holds; every other event reports the mapped state with no error.
            if (event.getAccountStatus() == 5 || event.getAccountStatus() == 3) {
                if (offlineForData) {
                    // When offlineForData holds and the type is not NONE, it must be MOBILE, so 2
                    // selects the cellular message and NONE gives 1 and the no-data-network
                    // message. Unlike login, no FeatureGenband variant of the text is used.
                    int error = networkType != INetworkObserver.ENetworkType.NONE ? 2 : 1;
                    if (error == 2) {
                        errorDesc = mContextRef.get().getString(R.string.tCellDataConnectionIsNotEnabled);
                    } else {
                        errorDesc = mContextRef.get().getString(R.string.tNoDataNetworkAvailable);
                    }
                }
            }

            // The state is mapped from the raw SDK status in every case; only whether an error is
            // attached varies.
            EXmppRegistrationState registrationState = ChannelUtils.mapSdkStateToXmppChannelState(event.getAccountStatus());
            if (TextUtils.isEmpty(errorDesc)) {
                mObserver.onStateChanged(registrationState, null);
            } else {
                // The error carries the SDK's error status code, whereas login reports -1.
                mObserver.onStateChanged(registrationState, new RegistrationChannelError(ERegistrationChannel.Xmpp, event.getErrorStatusCode(), errorDesc));
            }
        }

        @Override
        public void onError(XmppAccount handler, Xmpp.XmppAccountEvents.XmppErrorEvent event) {
            // Errors and licensing errors are only logged; nothing reaches the observer.
            Log.d(TAG, "onError");
        }

        @Override
        public void onLicensingError(XmppAccount handler, Xmpp.XmppAccountEvents.XmppLicensingErrorEvent event) {
            Log.d(TAG, "onLicensingError");
        }

    };

    private boolean allowXmppOverMobileData(@NonNull Context context, AccountData accountData) {
        // With FeatureGenband, a true Disable3gCallAcc flag means mobile data is allowed;
        // otherwise the same flag means it is forbidden. Example: flag true returns true under
        // Genband and false without it.
        if (Settings.get(context).getBool(ESetting.FeatureGenband))
            return accountData.getBool(EAccountSetting.Disable3gCallAcc);
        else
            return !accountData.getBool(EAccountSetting.Disable3gCallAcc);
    }
}
