/*
 * Registers a SIP account through a tunnel using the SDK and reports registration progress to the
 * channel observer. register() calls loginAccount, which checks the VPN source address and
 * credentials, builds wifi and cell account settings that share one tunnel config, then reuses or
 * recreates the cached SDK account, attaches the status handler and enables it. From then on the
 * handler turns SDK status events into ESipRegistrationState updates and errors, and applies NAT
 * and DTMF settings once registered. The shared state is mSdkAccount: cleanupSdkAccount detaches
 * the handler, removes the account from the SDK and clears the field, and both unregister and
 * destroy go through it.
 */
package com.lanvino.common.controller.accounts_v2.core.registration.channels.stretto_tunnel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts_v2.core.AccountData;
import com.lanvino.common.controller.accounts_v2.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts_v2.core.registration.actions.IRegistrationAction;
import com.lanvino.common.controller.accounts_v2.core.registration.channels.AbstractRegistrationChannel;
import com.lanvino.common.controller.accounts_v2.core.registration.channels.ChannelUtils;
import com.lanvino.common.controller.accounts_v2.core.registration.channels.ERegistrationChannel;
import com.lanvino.common.controller.accounts_v2.core.registration.channels.ERegistrationChannelData;
import com.lanvino.common.controller.accounts_v2.core.registration.channels.IRegistrationChannelError;
import com.lanvino.common.controller.accounts_v2.core.registration.channels.IRegistrationChannelObserver;
import com.lanvino.common.controller.accounts_v2.core.registration.channels.IRegistrationChannelState;
import com.lanvino.common.controller.accounts_v2.core.registration.channels.RegistrationChannelError;
import com.lanvino.common.controller.accounts_v2.core.registration.channels.sip.ESipRegistrationError;
import com.lanvino.common.controller.accounts_v2.core.registration.channels.sip.ESipRegistrationState;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EDtmfType;
import com.lanvino.common.controller.settings.branding.EIpVersionType;
import com.lanvino.common.controller.settings.branding.ENetworkInterfaceType;
import com.lanvino.common.controller.settings.branding.ESipTransportType;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.network.INetworkObserver;
import com.lanvino.common.network.NetworkData;
import com.lanvino.common.network.NetworkModule;
import com.lanvino.common.sdkwrapper.TypeMapping;
import com.lanvino.common.util.AndroidUtils;
import com.lanvino.common.util.BriaSipError;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.counterpath.sdk.SipAccount;
import com.counterpath.sdk.SipAccountApi;
import com.counterpath.sdk.SipConversationApi;
import com.counterpath.sdk.android.SipPhoneAndroid;
import com.counterpath.sdk.handler.SipAccountHandler;
import com.counterpath.sdk.pb.Account;
import com.counterpath.sdk.pb.Conversation;

import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

/**
 * Channel reported as ERegistrationChannel.StrettoTunnel; register, unregister and destroy drive
 * the SDK account, while status changes arrive asynchronously through the handler field.
 */
public class StrettoTunnelRegistrationChannelImpl extends AbstractRegistrationChannel {

    private static final String TAG = "StrettoTunnelRegistrationChannelImpl";

    /**
     * Cached SDK account reused across logins; null until loginAccount gets past its early checks,
     * and set back to null by cleanupSdkAccount.
     */
    private SipAccount mSdkAccount;
    /**
     * Taken from the graph when the object is built; supplies the connection type and the VPN and
     * IPv6 interface data used during login and in the handler.
     */
    private NetworkModule mNetworkModule = BriaGraph.INSTANCE.getNetworkModule();
    /**
     * Passed into the TunnelConfig that loginAccount builds on every login.
     */
    private String mStrettoTunnelUrl;
    /**
     * Passed into the TunnelConfig as the session id on every login.
     */
    private String mSessionId;
    /**
     * Address chosen by getSourceAddress on the last login; an empty value with VPN preferred
     * makes loginAccount fail early.
     */
    private String mSourceAddress;

    /**
     * Single listener instance: loginAccount adds this exact reference and cleanupSdkAccount
     * removes it, so both calls must use the same object.
     */
    private SipAccountHandler handler = new SipAccountHandler.SipAccountHandlerAdapter() {

        @SuppressLint("CheckResult")
        @Override
        public void onSipAccountStatusChangedEvent(SipAccount sipAccount, Account.AccountEvents.AccountStatusChangedEvent event) {
            String nickname = mAccountDataRef.get().getStr(EAccountSetting.Nickname);
            INetworkObserver.ENetworkType eNetworkType = mNetworkModule.getConnectionType();
            boolean allow3gCall = Settings.get(mContextRef.get()).getBool(ESetting.Allow3gCall);
            boolean allow3gCallAcc = getAllow3gCallAcc(mContextRef.get(), mAccountDataRef.get());
            // True when on mobile with cellular calling disabled globally or for the account, or
            // when there is no network; e.g. MOBILE, allow3gCall true, allow3gCallAcc false gives
            // true.
            boolean showRegFailedState = eNetworkType == INetworkObserver.ENetworkType.MOBILE && (!allow3gCall || !allow3gCallAcc)
                    || eNetworkType == INetworkObserver.ENetworkType.NONE;

            EAccountStatus accountStatus;
            // Status 1 with incoming calls disallowed is reported as outbound only, but the switch
            // below still handles status 1 too, so the observer then also receives Registered.
            if (event.getAccountStatus() == 1
                    && !mAccountDataRef.get().getBool(EAccountSetting.AllowIncomingCalls)) {
                accountStatus = EAccountStatus.RegisteredOutboundOnly;
                mObserver.onStateChanged(ESipRegistrationState.RegisteredOutboundOnly, null);
            } else if (((event.getAccountStatus() == 5)
                            || (event.getAccountStatus() == 3))
                    && showRegFailedState) {
                // Overwrites the event's reason so the mapping further down picks the matching
                // error: no network sets 1 (NoDataNetworkAvailable), restricted mobile sets 2
                // (CellDataNotEnabled).
                if (eNetworkType == INetworkObserver.ENetworkType.NONE) {
                    event.setAccountReason(1);
                } else {
                    event.setAccountReason(2);
                }
                accountStatus = EAccountStatus.RegistrationFailed;
                mObserver.onStateChanged(ESipRegistrationState.RegistrationFailed, null);
            } else {
                // Every other case is mapped by TypeMapping; the log line below prints "null" when
                // no mapping is returned.
                accountStatus = TypeMapping.mapAccountStatus(event.getAccountStatus(), event.getAccountReason());
            }

            Log.d(TAG, "onSipAccountStatusChangedEvent account = " + nickname + " status = " + (accountStatus == null ? "null" : accountStatus.name()));

            boolean isBrandedError = Settings.get(mContextRef.get()).getBool(ESetting.FeatureBrandedSipErrors);
            String reason = event.getSignalingResponseText();
            int statusCode = event.getSignalingStatusCode();
            String errorText = "";
            // With branded errors on, an empty 408 reason gets a fixed key so BriaSipError has
            // text to work from.
            if (statusCode == 408 && TextUtils.isEmpty(reason) && isBrandedError) {
                reason = "REQUEST_TIMEOUT";
            }
            // Only codes 0 to 999 are turned into a user message; e.g. reason "Forbidden" with 403
            // becomes "Forbidden ( 403 )", which is then replaced by errorText if that is
            // non-empty.
            if (statusCode >= 0 && statusCode < 1000)
            {
                BriaSipError sipError = new BriaSipError(statusCode, reason);
                errorText = sipError.getUserMsg(mContextRef.get(), isBrandedError);
                reason += " ( " + statusCode + " )";
            }
            reason = (errorText.isEmpty() ? reason : errorText);

            IRegistrationChannelError error = null;
            // These reasons, including those set above, take priority over the generic
            // RegistrationChannelError used in the status 2 branch of the switch.
            if (event.getAccountReason() == 2) {
                error = ESipRegistrationError.CellDataNotEnabled;
            } else if (event.getAccountReason() == 1) {
                error = ESipRegistrationError.NoDataNetworkAvailable;
            }

            // For a failed status over TLS with a 503 and certificate verification on, the
            // certificate details are logged and attached to accountStatus as its tag.
            if (event.getAccountStatus() == 2) {
                if (mAccountDataRef.get().getEnum(EAccountSetting.SipTransport, ESipTransportType.class) == ESipTransportType.TLS
                        && statusCode == 503 && mAccountDataRef.get().getBool(EAccountSetting.VerifyTlsCert)) {
                    Log.i(TAG, "Cert info = " + mSipPhoneAndroidRef.get().getCertificateDetails());
                    accountStatus.setTag(mSipPhoneAndroidRef.get().getCertificateDetails());
                }
            }
            // A 200 response clears the reason so no error text goes along with the state.
            if (event.getSignalingStatusCode() == 200) {
                reason = null;
            }

            // Status 1 applies NAT and DTMF settings before reporting Registered; 2 reports
            // RegistrationFailed with the reason-based error or one built from statusCode and
            // reason; 3 reports Unregistered, even after the RegistrationFailed sent above; other
            // statuses add no further callback here.
            switch (event.getAccountStatus()) {
                case 1:
                    applyNatSettings(eNetworkType, event.getIpVersionInUse());
                    applyDtmfSettings();
                    mObserver.onStateChanged(ESipRegistrationState.Registered, null);
                    break;
                case 2:
                    mObserver.onStateChanged(ESipRegistrationState.RegistrationFailed, error != null ? error : new RegistrationChannelError(ERegistrationChannel.Sip, statusCode, reason));
                    break;
                case 3:
                    mObserver.onStateChanged(ESipRegistrationState.Unregistered, null);
                    break;
            }
        }

        // Adornment and licensing events are received but ignored by this channel.
        @Override
        public void onAccountAdornmentEvent(SipAccount sipAccount, Account.AccountEvents.AccountAdornmentEvent event) {
        }

        @Override
        public void onLicensingError(SipAccount sipAccount, Account.AccountEvents.LicensingErrorEvent event) {
        }
    };


    /**
     * Only forwards to the base class; the network module field is already set by its initializer
     * before this body runs.
     */
    public StrettoTunnelRegistrationChannelImpl(@NonNull Context context, @NonNull SipPhoneAndroid sipPhone,
                                                @NonNull AccountData accountData, @NonNull IRegistrationChannelObserver observer, IRegistrationChannelState previousRegistrationChannel) {
        super(context, sipPhone, accountData, observer, previousRegistrationChannel);
    }

    @Override
    protected void registerAction(IRegistrationAction action) {

    }

    @Override
    protected void unregisterAction(IRegistrationAction action) {

    }

    @Override
    protected void createAction(IRegistrationAction action) {

    }

    @Override
    protected void stateChangeAction(IRegistrationAction action) {

    }

    @Override
    protected void destroyAction(IRegistrationAction action) {

    }

    @Override
    protected void deleteAction(IRegistrationAction action) {

    }

    @Override
    protected ERegistrationState getState() {
        return null;
    }

    @Override
    public void create() {

    }

    @Override
    public void delete() {

    }

    @Override
    public ERegistrationChannel getChannel() {
        return ERegistrationChannel.StrettoTunnel;
    }

    @NonNull
    @Override
    public Map<ERegistrationChannelData, Object> getData() {
        Map<ERegistrationChannelData, Object> data = super.getData();
        data.put(ERegistrationChannelData.SdkAccount, mSdkAccount);
        return data;
    }

    @NonNull
    @Override
    public Set<EAccountSetting> getAccountSettings() {
        // Empty sets: this channel lists no account or global settings.
        return EnumSet.noneOf(EAccountSetting.class);
    }

    @NonNull
    @Override
    public Set<ESetting> getGlobalSettings() {
        return EnumSet.noneOf(ESetting.class);
    }

    @Override
    public void register() {
        //Obtain account credentials from account data ref
        ESipRegistrationState state = loginAccount(mAccountDataRef.get());
        // loginAccount may already have sent RegistrationFailed with a specific error; its
        // returned state is reported again here, this time without an error.
        mObserver.onStateChanged(state, null);
    }

    @Override
    public void unregister() {
        // logoutAccount itself sends Unregistered when an account existed, so the observer can
        // receive it twice.
        ESipRegistrationState state = logoutAccount();
        mObserver.onStateChanged(state, null);
    }

    /**
     * Removes the SDK account without notifying the observer.
     */
    @Override
    public void destroy() {
        //clean-up account
        cleanupSdkAccount();
    }

    /**
     * Steps run in a fixed order: VPN source-address check, password, settings for both
     * transports, reuse or recreation of the SDK account, enabling it, then a final network check;
     * each early exit notifies the observer and returns RegistrationFailed.
     */
    private ESipRegistrationState loginAccount(AccountData accountData) {
        Log.d(TAG, "Logging in SIP account " + accountData.getStr(EAccountSetting.Nickname));

        INetworkObserver.ENetworkType eNetworkType = mNetworkModule.getConnectionType();
        boolean isWifiConnected = AndroidUtils.isWifiConnected(mContextRef.get());
        Log.d(TAG, "eNetworkType: " + eNetworkType + " isWifiConnected: " + isWifiConnected);
        mSourceAddress = getSourceAddress(accountData);
        ENetworkInterfaceType preferredNetworkInterfaceType = (ENetworkInterfaceType)accountData.
                getEnum(EAccountSetting.PreferredNetworkInterfaceType, ENetworkInterfaceType.class);

        //VPN is preferred but no source address was found on it.
        if (TextUtils.isEmpty(mSourceAddress) && preferredNetworkInterfaceType == ENetworkInterfaceType.Vpn) {
            // VPN is preferred but has no address: fail before touching the SDK account; as in
            // getSourceAddress, no network counts as wifi when choosing which IP version setting
            // to read.
            NetworkData networkDataV6 = mNetworkModule.getIpv6NetworkInterface();
            EIpVersionType ipVersion;
            INetworkObserver.ENetworkType networkType = eNetworkType;
            if (networkType == INetworkObserver.ENetworkType.NONE) {
                networkType = INetworkObserver.ENetworkType.WIFI;
            }
            if (networkType == INetworkObserver.ENetworkType.WIFI) {
                ipVersion = (EIpVersionType) accountData.getEnum(EAccountSetting.IpVersionTypeWifi, EIpVersionType.class);
            } else {
                ipVersion = (EIpVersionType) accountData.getEnum(EAccountSetting.IpVersionTypeMobile, EIpVersionType.class);
            }

            // A v6 interface exists and v6 is requested, so the VPN v6 address is the one missing.
            if (networkDataV6 != null && !TextUtils.isEmpty(networkDataV6.getIpv6()) &&
                    (ipVersion == EIpVersionType.IPv6 || ipVersion == EIpVersionType.AutoPreferV6)) {
                // E.g. on wifi with IpVersionTypeWifi AutoPreferV6 and a v6 interface that has an
                // address, the error is NoVpnV6Address; every other case falls through to
                // NoVpnV4Address.
                mObserver.onStateChanged(ESipRegistrationState.RegistrationFailed, ESipRegistrationError.NoVpnV6Address);
                return ESipRegistrationState.RegistrationFailed;
            }

            mObserver.onStateChanged(ESipRegistrationState.RegistrationFailed, ESipRegistrationError.NoVpnV4Address);
            return ESipRegistrationState.RegistrationFailed;
        }

        String password;
        // With IMEI authentication on, the password is derived from the telephony id and the
        // security code; if either is missing, any existing SDK account is removed and login fails
        // with ServiceUnavailable.
        if (Settings.get(mContextRef.get()).getBool(ESetting.FeatureImeiAuthenticate)) {
            String imei = Utils.getTelephonyId(mContextRef.get());
            if (TextUtils.isEmpty(accountData.getStr(EAccountSetting.IMEISecurityCode)) || imei == null) {
                Log.e(TAG, (imei == null ? "Unable to retrieve IMEI, not logging in" : "Empty IMEISecurityCode, not logging in"));
                if (mSdkAccount != null) {
                    cleanupSdkAccount();
                }
                mObserver.onStateChanged(ESipRegistrationState.RegistrationFailed, ESipRegistrationError.ServiceUnavailable);
                return ESipRegistrationState.RegistrationFailed;
            } else {
                password = Utils.calculateIpcoPassword(imei, accountData.getStr(EAccountSetting.IMEISecurityCode));
            }
        } else {
            password = accountData.getStr(EAccountSetting.Password);
        }

        // The IPv6 address goes only into the settings of the transport now in use: the wifi
        // settings get it when wifi is connected, the cell settings otherwise.
        NetworkData networkData = mNetworkModule.getIpv6NetworkInterface();
        String ipv6Address = null;
        if (networkData != null)
            ipv6Address = networkData.getIpv6();

        // Settings store whether to verify; the SDK side takes the inverse, so true here means
        // skip verification.
        boolean ignoreCertVerification = !accountData.getBool(EAccountSetting.VerifyTlsCert);

        // The boolean after the settings object selects the wifi mapping; the cell variant below
        // passes false.
        Account.AccountSettings sdkAccountSettingsWifi = ChannelUtils.mapSipAccountSettings(mContextRef.get(), accountData,
                Settings.get(mContextRef.get()), true, isVpnActive(),
                isWifiConnected ? ipv6Address : null, password);
        // One TunnelConfig object is shared by both the wifi and cell settings; its token comes
        // from the GcmRegistrationId global setting.
        Account.TunnelConfig tunnelConfig = new Account.TunnelConfig()
                .setStrettoTunnelURL(mStrettoTunnelUrl)
                .setTunnelType(1)
                .setUseTunnel(true)
                .setStrettoTunnelSessionID(mSessionId)
                .setStrettoTunnelToken(Settings.get(mContextRef.get()).getStr(ESetting.GcmRegistrationId))
                .setIgnoreCertVerification(ignoreCertVerification);
        sdkAccountSettingsWifi.setTunnelConfig(tunnelConfig);
        sdkAccountSettingsWifi.setIgnoreCertVerification(ignoreCertVerification);
        // The registrar is turned off on both transports, so each request goes through the tunnel
        // config.
        sdkAccountSettingsWifi.setUseRegistrar(false);

        Account.AccountSettings sdkAccountSettingsCell = ChannelUtils.mapSipAccountSettings(mContextRef.get(), accountData,
                Settings.get(mContextRef.get()), false, isVpnActive(),
                isWifiConnected ? null : ipv6Address, password);
        sdkAccountSettingsCell.setTunnelConfig(tunnelConfig);
        sdkAccountSettingsCell.setIgnoreCertVerification(ignoreCertVerification);
        sdkAccountSettingsCell.setUseRegistrar(false);

        boolean allow3gCall = Settings.get(mContextRef.get()).getBool(ESetting.Allow3gCall);
        boolean allow3gCallAcc = getAllow3gCallAcc(mContextRef.get(), accountData);

        //Recreate the sdk account if its settings for the current transport (1 = wifi, 2 = cell) have changed
        if (mSdkAccount != null) {

            // Only the current transport's settings are compared, so a change that affects just
            // the other transport does not force a new account; e.g. on wifi, getSettings(1) is
            // compared with sdkAccountSettingsWifi.
            Account.AccountSettings currentAccountSettings = mSdkAccount.getSettings(isWifiConnected ? 1 : 2);
            if (currentAccountSettings == null || !ChannelUtils.sipAccountSettingsCompare(currentAccountSettings, isWifiConnected ? sdkAccountSettingsWifi : sdkAccountSettingsCell)) {
                Log.d(TAG, currentAccountSettings == null ? "Could not find "
                        + "previous account settings" : "Account settings have changed "
                        + "since the last login");
                cleanupSdkAccount();
            }
        }

        if (mSdkAccount == null) {
            // Creates an account only when none was cached or the comparison above removed it;
            // otherwise the existing account is re-enabled as is.
            mSdkAccount = createSdkAccount(accountData, sdkAccountSettingsWifi, sdkAccountSettingsCell, allow3gCall, allow3gCallAcc);
        }

        //Finally attach the account to the registration listener which also starts getting state change events.
        mSdkAccount.addHandler(handler);
        //Initiate the actual login
        mSdkAccount.enable();

        // This check runs after enable(), so on a restricted or missing network the account stays
        // enabled with the handler attached while RegistrationFailed is returned; NONE gives
        // NoDataChannel, restricted mobile gives CellDataNotEnabled or its feature-flag variant.
        if (eNetworkType == INetworkObserver.ENetworkType.MOBILE && (!allow3gCall || !allow3gCallAcc) ||
                eNetworkType == INetworkObserver.ENetworkType.NONE) {
            if (eNetworkType == INetworkObserver.ENetworkType.NONE) {
                mObserver.onStateChanged(ESipRegistrationState.RegistrationFailed, ESipRegistrationError.NoDataChannel);
            } else {
                ESipRegistrationError error = ESipRegistrationError.CellDataNotEnabled;
                if (Settings.get(mContextRef.get()).getBool(ESetting.FeatureGenband)) {
                    error = ESipRegistrationError.CellDataNotEnabledGenband;
                }
                mObserver.onStateChanged(ESipRegistrationState.RegistrationFailed, error);
            }
            return ESipRegistrationState.RegistrationFailed;
        }

        //Give it the initial registering state right away.
        //Actual registration state changes would already be received in the AccountStatusChangedListener.
        return ESipRegistrationState.Registering;
    }

    /**
     * Always returns Unregistered, but notifies the observer only when there was an account to
     * remove.
     */
    public ESipRegistrationState logoutAccount() {
        if (mSdkAccount != null) {
            Log.d(TAG, "Disabling the SIP account with handle " + mSdkAccount.handle());

            cleanupSdkAccount();
            mObserver.onStateChanged(ESipRegistrationState.Unregistered, null);
        } else {
            Log.e(TAG, "Unable to find sipAccount");
        }
        return ESipRegistrationState.Unregistered;
    }

    /**
     * Order of setup: account created with the wifi settings as defaults, network restriction,
     * conversation defaults and per-transport conversation settings, per-transport account
     * settings, applySettings, then SIP timers and the optional alias.
     */
    private SipAccount createSdkAccount(AccountData accountData, Account.AccountSettings sdkAccountSettingsWifi, Account.AccountSettings sdkAccountSettingsCell, boolean allow3gCall, boolean allow3gCallAcc) {

        SipAccount newAccount;
        SipAccountApi accountApi = SipAccountApi.get(mSipPhoneAndroidRef.get());
        newAccount = accountApi.newAccount(sdkAccountSettingsWifi);

        newAccount.configureDefaultAccountSettings(sdkAccountSettingsWifi);

        // Network 2 is cleared first and added back only when cellular calling is disabled
        // globally or for the account, mirroring the check in loginAccount.
        newAccount.removeRestrictedNetwork(2);
        if (!allow3gCall || !allow3gCallAcc) {
            newAccount.addRestrictedNetwork(2);
        }

        Conversation.ConversationSettings sdkConversationSettingsWifi = ChannelUtils.mapConversationSettings(accountData,
                Settings.get(mContextRef.get()), true, isVpnActive());
        // The wifi conversation settings are used both as the default and as the transport 1
        // settings; the cell ones are set only for transport 2.
        SipConversationApi.get(newAccount).setDefaultSettings(sdkConversationSettingsWifi);
        Log.d(TAG, "Set conversation settings for wifi transport");
        //Transport specific settings
        SipConversationApi.get(newAccount).setTransportSettings(sdkConversationSettingsWifi,
                1);

        Conversation.ConversationSettings sdkConversationSettingsCell = ChannelUtils.mapConversationSettings(accountData,
                Settings.get(mContextRef.get()), false, isVpnActive());
        Log.d(TAG, "Set conversation settings for cell transport");
        SipConversationApi.get(newAccount).setTransportSettings(
                sdkConversationSettingsCell,
                2);

        Log.d(TAG, "Configure account settings for wifi transport");
        newAccount.configureTransportAccountSettings(sdkAccountSettingsWifi,
                1);

        Log.d(TAG, "Configure account settings for cell transport");
        newAccount.configureTransportAccountSettings(sdkAccountSettingsCell,
                2);

        // Called only after both transport configurations have been set on the account.
        newAccount.applySettings();

        // Timer values are read from global settings and passed on unchanged as milliseconds.
        int T1Timeout = Settings.get(mContextRef.get()).getInt(ESetting.SipT1Timeout);
        int T2Timeout = Settings.get(mContextRef.get()).getInt(ESetting.SipT2Timeout);
        int T4Timeout = Settings.get(mContextRef.get()).getInt(ESetting.SipT4Timeout);
        int TDTimeout = Settings.get(mContextRef.get()).getInt(ESetting.SipTDTimeout);
        newAccount.setT1TimerValueMs(T1Timeout);
        newAccount.setT2TimerValueMs(T2Timeout);
        newAccount.setT4TimerValueMs(T4Timeout);
        newAccount.setTDTimerValueMs(TDTimeout);

        if (Settings.get(mContextRef.get()).getBool(ESetting.FeatureGenband)) {
            Log.d(TAG, "Enabling alias for account " + accountData.getStr(EAccountSetting.Nickname));
            try {
                // Blocks the calling thread for 300 ms before enabling the alias; an interruption
                // is only logged and the alias is still enabled.
                Thread.sleep(300);
            } catch (InterruptedException e) {
                Log.d(TAG, e.toString());
            }
            newAccount.setUseAlias(true);
        }

        return newAccount;
    }

    /**
     * The handler is detached before the account is removed; the null check makes repeated calls
     * do nothing.
     */
    private void cleanupSdkAccount() {
        if (mSdkAccount != null) {
            mSdkAccount.removeHandler(handler);
            SipAccountApi remoteAccountApi = SipAccountApi.get(mSipPhoneAndroidRef.get());
            remoteAccountApi.removeAccount(mSdkAccount);
            // Clearing the field makes the next loginAccount create a fresh account.
            mSdkAccount = null;
        }
    }

    /**
     * Runs only from the status 1 path; decides from the configured IP version and the version the
     * SDK reports in use whether NAT traversal should be turned off.
     */
    private void applyNatSettings(INetworkObserver.ENetworkType eNetworkType, int ipVersionInUse) {
        if (eNetworkType == INetworkObserver.ENetworkType.NONE) {
            return;
        }

        boolean isWifi = false;
        EIpVersionType ipVersionType = (EIpVersionType) mAccountDataRef.get().getEnum(eNetworkType == INetworkObserver.ENetworkType.WIFI ? EAccountSetting.IpVersionTypeWifi : EAccountSetting.IpVersionTypeMobile, EIpVersionType.class);
        // Auto modes disable NAT only when ipVersionInUse is 1 (logged as V6); a fixed IPv6
        // setting always disables it and IPv4 never does; e.g. mobile, AutoPreferV4,
        // ipVersionInUse 1 gives NAT disabled.
        boolean disableNat = ipVersionType == EIpVersionType.AutoPreferV4
                || ipVersionType == EIpVersionType.AutoPreferV6;
        if (disableNat) {
            disableNat = ipVersionInUse == 1;
            if (disableNat) {
                Log.i(TAG, "IP version in use is V6");
            }
        } else {
            disableNat = ipVersionType == EIpVersionType.IPv6;
        }
        if (disableNat) {
            Log.i(TAG, "Disabling NAT in conversation settings for IPv6 network");
            isWifi = eNetworkType == INetworkObserver.ENetworkType.WIFI;
            // Conversation settings are rebuilt from the account data, their two NAT fields are
            // set to 0, and the result replaces the account's default conversation settings.
            Conversation.ConversationSettings conversationSettings = ChannelUtils.mapConversationSettings(mAccountDataRef.get(), Settings.get(mContextRef.get()), isWifi, isVpnActive());
            conversationSettings.setNatTraversalMode(0);
            conversationSettings.setNatTraversalServerSource(0);
            SipConversationApi.get(mSdkAccount).setDefaultSettings(conversationSettings);
        } else {
            Log.i(TAG, "No changes to conversation settings");
        }
    }

    private void applyDtmfSettings() {
        // The DTMF mode is reset before the new modes are set, so values from an earlier
        // registration do not carry over.
        SipConversationApi.get(mSdkAccount).resetDtmfMode();
        EDtmfType dtmfType = (EDtmfType) mAccountDataRef.get().getEnum(EAccountSetting.DtmfType, EDtmfType.class);
        // RFC and SIP each set two mode slots; every other value, INBAND included, sets only slot
        // 0, and any value other than INBAND also logs an error.
        switch (dtmfType) {
            case RFC:
                SipConversationApi.get(mSdkAccount).setDtmfMode(0, 1);
                SipConversationApi.get(mSdkAccount).setDtmfMode(1, 2);
                break;
            case SIP:
                SipConversationApi.get(mSdkAccount).setDtmfMode(0, 3);
                SipConversationApi.get(mSdkAccount).setDtmfMode(1, 2);
                break;
            default:
                SipConversationApi.get(mSdkAccount).setDtmfMode(0, 2);
                if (dtmfType != EDtmfType.INBAND) {
                    Log.e(TAG, "Invalid DTMF type, defaulting to Inband");
                }
                break;
        }
    }

    /**
     * The meaning of Disable3gCallAcc flips with the feature flag: with the flag on, true means
     * allowed; with it off, true means not allowed.
     */
    private boolean getAllow3gCallAcc(@NonNull Context context, AccountData mAccountData) {
        if (Settings.get(context).getBool(ESetting.FeatureGenband)) {
            return mAccountData.getBool(EAccountSetting.Disable3gCallAcc);
        } else {
            return !mAccountData.getBool(EAccountSetting.Disable3gCallAcc);
        }
    }


    // check if VPN interface is active or not
    private boolean isVpnActive() {
        // The VPN counts as active when its interface exists and has a non-empty IPv4 or IPv6
        // address.
        NetworkData vpnNetworkInterface = mNetworkModule.getVpnNetworkInterface(true);
        return (vpnNetworkInterface != null && (!TextUtils.isEmpty(vpnNetworkInterface.getIp()) || !TextUtils.isEmpty(vpnNetworkInterface.getIpv6())));
    }

    /// Helper method to obtain the VPN interface address for the requested IP version.
    /// Returns an empty string when VPN is not the preferred interface or no VPN interface is present.
    private String getSourceAddress(AccountData account) {
        // Stays empty unless VPN is preferred, a VPN interface exists and the requested version is
        // one of the four handled values; e.g. on mobile with IpVersionTypeMobile IPv4, the VPN
        // IPv4 address is returned.
        String sourceAddress = "";
        ENetworkInterfaceType preferredNetIntType = (ENetworkInterfaceType) account.getEnum(EAccountSetting.PreferredNetworkInterfaceType, ENetworkInterfaceType.class);
        INetworkObserver.ENetworkType networkType = mNetworkModule.getConnectionType();
        EIpVersionType requestedIpVersion;
        INetworkObserver.ENetworkType network = networkType;
        if (networkType == INetworkObserver.ENetworkType.NONE) {
            network = INetworkObserver.ENetworkType.WIFI;
        }

        if (network == INetworkObserver.ENetworkType.WIFI) {
            requestedIpVersion = (EIpVersionType) account.getEnum(EAccountSetting.IpVersionTypeWifi, EIpVersionType.class);
        } else {
            requestedIpVersion = (EIpVersionType) account.getEnum(EAccountSetting.IpVersionTypeMobile, EIpVersionType.class);
        }

        if (preferredNetIntType == ENetworkInterfaceType.Vpn) {
            NetworkData vpnNic = mNetworkModule.getVpnNetworkInterface(true);
            if (vpnNic != null) {
                if (requestedIpVersion == EIpVersionType.AutoPreferV6
                        || requestedIpVersion == EIpVersionType.IPv6) {
                    sourceAddress = vpnNic.getIpv6();
                } else if (requestedIpVersion == EIpVersionType.IPv4
                        || requestedIpVersion == EIpVersionType.AutoPreferV4) {
                    sourceAddress = vpnNic.getIp();
                }
            }
        }

        return sourceAddress;
    }

}
