/*
 * Keeps one SIP account in the SDK in step with an app account. It builds separate wifi and
 * cellular account and conversation settings, creates and configures the SDK account, enables or
 * disables it, and turns SDK status events into channel registration states and errors for the
 * observer. Work arrives as actions put on mRegistrationThread: create, register, unregister,
 * delete and state change. SDK status callbacks are wrapped into StateChangeRegistrationAction
 * objects and put on that same queue. Those actions share mSdkAccount, mSdkState,
 * mSipRegistrationError, mSourceAddress and mCertificateDetails. Network checks (no data network,
 * cellular with 3G calls disallowed, no VPN address) can override what the SDK reports.
 */
package com.lanvino.common.controller.accounts_v2.core.registration.channels.sip;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.lanvino.common.controller.accounts_v2.core.AccountData;
import com.lanvino.common.controller.accounts_v2.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts_v2.core.registration.actions.ERegistrationAction;
import com.lanvino.common.controller.accounts_v2.core.registration.actions.IRegistrationAction;
import com.lanvino.common.controller.accounts_v2.core.registration.actions.StateChangeRegistrationAction;
import com.lanvino.common.controller.accounts_v2.core.registration.channels.AbstractRegistrationChannel;
import com.lanvino.common.controller.accounts_v2.core.registration.channels.ChannelUtils;
import com.lanvino.common.controller.accounts_v2.core.registration.channels.ERegistrationChannel;
import com.lanvino.common.controller.accounts_v2.core.registration.channels.ERegistrationChannelData;
import com.lanvino.common.controller.accounts_v2.core.registration.channels.IRegistrationChannelError;
import com.lanvino.common.controller.accounts_v2.core.registration.channels.IRegistrationChannelObserver;
import com.lanvino.common.controller.accounts_v2.core.registration.channels.IRegistrationChannelState;
import com.lanvino.common.controller.accounts_v2.core.registration.channels.RegistrationChannelError;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EDtmfType;
import com.lanvino.common.controller.settings.branding.EIpVersionType;
import com.lanvino.common.controller.settings.branding.ENetworkInterfaceType;
import com.lanvino.common.controller.settings.branding.ESipTransportType;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.network.INetworkObserver.ENetworkType;
import com.lanvino.common.network.NetworkData;
import com.lanvino.common.network.NetworkModule;
import com.lanvino.common.util.AndroidUtils;
import com.lanvino.common.util.BriaSipError;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.counterpath.sdk.SipAccount;
import com.counterpath.sdk.SipAccountApi;
import com.counterpath.sdk.SipConversationApi;
import com.counterpath.sdk.android.SipPhoneAndroid;
import com.counterpath.sdk.handler.SipAccountHandler;
import com.counterpath.sdk.pb.Account.AccountEvents.AccountAdornmentEvent;
import com.counterpath.sdk.pb.Account.AccountEvents.AccountStatusChangedEvent;
import com.counterpath.sdk.pb.Account.AccountEvents.LicensingErrorEvent;
import com.counterpath.sdk.pb.Account.AccountSettings;
import com.counterpath.sdk.pb.Conversation.ConversationSettings;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class SipRegistrationChannelImpl extends AbstractRegistrationChannel {

    private static final String TAG = "SipRegistrationChannelImpl2";

    /**
     * Key under which the status handler stores the SipAccount in the action data map it builds.
     */
    private final static String SDK_ACC_KEY = "sdk_account";

    /**
     * Key under which the status handler stores the AccountStatusChangedEvent; stateChangeAction
     * reads the event back with this key.
     */
    private final static String SDK_MSG_KEY = "sdk_message";

    /**
     * Raw SDK status and reason pair, turned into a channel state only through
     * ChannelUtils.mapSdkStateToSipChannelState. The default pair 3/0 is the same pair set by
     * cleanupSdkAccount and by unregisterAction when the prior status was 2.
     */
    private final class SdkState {
        public int status = 3;
        public int reason = 0;

        private SdkState() {
        }

        private SdkState(final int status, final int reason) {
            this.status = status;
            this.reason = reason;
        }
    }

    /**
     * Each transition assigns a new SdkState instead of editing the fields, so the status and
     * reason are always set together.
     */
    private SdkState mSdkState = new SdkState();

    /**
     * Null until createAction or registerAction builds it. Set back to null by cleanupSdkAccount,
     * by a getPassword failure and by the missing-VPN-address path in createAction.
     */
    private SipAccount mSdkAccount;

    /**
     * Transport taken from the latest status event. Stays null when the event carries a code that
     * getSipTransportType does not map.
     */
    private ESipTransportType mSipTransportType;

    /**
     * Pending error found before any SDK account exists: a missing VPN address or a failed IMEI
     * password. It is delivered and cleared by the next register() call while mSdkAccount is null,
     * and cleared by deleteAction.
     */
    private ESipRegistrationError mSipRegistrationError;

    /**
     * Filled only when a TLS registration fails with 503 and certificate checking is on. Cleared
     * on Unregistered, on Registered and on delete, so getData exposes it only while that failure
     * is current.
     */
    private String mCertificateDetails;

    /**
     * VPN source address chosen when the account was created. stateChangeAction compares it with a
     * fresh lookup to spot a VPN address change after a failure.
     */
    private String mSourceAddress;

    private NetworkModule mNetworkModule;

    public SipRegistrationChannelImpl(@NonNull final Context context, @NonNull final SipPhoneAndroid sipPhone, @NonNull final AccountData accountData,
                                      @NonNull final IRegistrationChannelObserver observer, final IRegistrationChannelState state) {
        super(context, sipPhone, accountData, observer, state);
        // The network module is fetched once here and used for every later connection-type and
        // interface query.
        mNetworkModule = BriaGraph.INSTANCE.getNetworkModule();
    }

    @Override
    public ERegistrationChannel getChannel() {
        return ERegistrationChannel.Sip;
    }

    /**
     * Overriden to return {@link ESipRegistrationState#RegistrationFailed}
     * with optional {@link ESipRegistrationError} if there is a predefined error
     * to report.
     */
    @Override
    public void register() {

        // Example: createAction found no VPN address, so it left mSdkAccount null and set
        // NoVpnV4Address. This call then reports RegistrationFailed with that error and clears it,
        // and no register action is queued. A second call goes to super.register().
        if (mSdkAccount == null && mSipRegistrationError != null) {
            mObserver.onStateChanged(ESipRegistrationState.RegistrationFailed, mSipRegistrationError);
            mSipRegistrationError = null;
        } else {
            super.register();
        }
    }

    @Override
    public void destroy() {
        // Only queues Destroy. destroyAction below does nothing, so the SDK account is released
        // only through deleteAction.
        mRegistrationThread.put(ERegistrationAction.Destroy);
    }

    @Override
    @NonNull
    public Map<ERegistrationChannelData, Object> getData() {
        // Starts from the base class map and adds SIP entries. SdkAccount is always put, even when
        // null, while the transport and certificate entries appear only when set.
        final Map<ERegistrationChannelData, Object> data = super.getData();
        data.put(ERegistrationChannelData.SdkAccount, mSdkAccount);
        if (mSipTransportType != null) {
            data.put(ERegistrationChannelData.ActualSipTransportType, mSipTransportType);
        }
        if (mCertificateDetails != null) {
            data.put(ERegistrationChannelData.CertificateDetails, mCertificateDetails);
        }
        return data;
    }

    @Override
    @NonNull
    public Set<EAccountSetting> getAccountSettings() {
        return EnumSet.of(EAccountSetting.UserName, EAccountSetting.Domain, EAccountSetting.Password, EAccountSetting.VerifyTlsCert, EAccountSetting.OutProxy,
                EAccountSetting.ConnectionReuseWifi, EAccountSetting.ConnectionReuseMobile, EAccountSetting.AuthName, EAccountSetting.DisplayName,
                EAccountSetting.RegIntervalMobile, EAccountSetting.RegInterval, EAccountSetting.EnableIMS, EAccountSetting.SipTransport,
                EAccountSetting.KeepAlive3G, EAccountSetting.KeepAliveWifi, EAccountSetting.PassiveSessionTimer, EAccountSetting.SSlTransport,
                EAccountSetting.UseMethodParamInReferTo, EAccountSetting.IpVersionTypeMobile, EAccountSetting.IpVersionTypeWifi,
                EAccountSetting.EnableNat64SupportMobile, EAccountSetting.EnableNat64SupportWifi, EAccountSetting.NatTraversalStrategy,
                EAccountSetting.TscfMediaRedundancyFactorAcc, EAccountSetting.TscfMediaTransportAcc, EAccountSetting.TsmTransportAcc,
                EAccountSetting.TscfMediaUseBalancingAcc, EAccountSetting.TscfUseNagleAcc, EAccountSetting.Disable3gCallAcc, EAccountSetting.TsmSrvAcc);
    }

    @Override
    @NonNull
    public Set<ESetting> getGlobalSettings() {
        return EnumSet.of(ESetting.FeatureGenband, ESetting.Allow3gCall, ESetting.FeatureImeiAuthenticate);
    }

    @Override
    public ERegistrationState getState() {
        // The public state is always derived from the raw SDK pair, so any change to mSdkState
        // changes what callers see.
        return mSdkState == null ? null : ChannelUtils.mapSdkStateToSipChannelState(mSdkState.status, mSdkState.reason).getState();
    }

    @Override
    public void createAction(final IRegistrationAction action) {
        Log.d(TAG, "Creating SIP account " + mAccountDataRef.get().getStr(EAccountSetting.AccountName));

        // The connection type and wifi status are read once, so every decision below uses the same
        // snapshot.
        ENetworkType eNetworkType = mNetworkModule.getConnectionType();
        boolean isWifiConnected = AndroidUtils.isWifiConnected(mContextRef.get());
        Log.d(TAG, "eNetworkType: " + eNetworkType + " isWifiConnected: " + isWifiConnected);

        // An empty source address means that the default interface should be used
        mSourceAddress = getSourceAddress(mAccountDataRef.get());

        // Read before building settings because a VPN preference with no VPN address stops account
        // creation.
        final ENetworkInterfaceType prefNetInterfaceType = (ENetworkInterfaceType) mAccountDataRef.get().getEnum(EAccountSetting.PreferredNetworkInterfaceType,
                ENetworkInterfaceType.class);

        // VPN is preferred but there is no VPN address
        if (TextUtils.isEmpty(mSourceAddress) && prefNetInterfaceType == ENetworkInterfaceType.Vpn) {
            final NetworkData ipV6NetInterfaceData = mNetworkModule.getIpv6NetworkInterface();
            // With no connection the wifi IP-version setting is used. Example: NONE becomes WIFI,
            // which reads IpVersionTypeWifi, while MOBILE reads IpVersionTypeMobile.
            final ENetworkType ipVerNetType = eNetworkType == ENetworkType.NONE ? ENetworkType.WIFI : eNetworkType;
            final EAccountSetting ipVerAccSetting = ipVerNetType == ENetworkType.WIFI ?
                    EAccountSetting.IpVersionTypeWifi : EAccountSetting.IpVersionTypeMobile;
            final EIpVersionType ipVerType = (EIpVersionType) mAccountDataRef.get().getEnum(ipVerAccSetting, EIpVersionType.class);

            // The v6 error is chosen only when an IPv6 interface address exists and the account
            // prefers or requires IPv6. Every other case, including no IPv6 interface, reports the
            // v4 error.
            if (ipV6NetInterfaceData != null && !TextUtils.isEmpty(ipV6NetInterfaceData.getIpv6())
                    && (ipVerType == EIpVersionType.IPv6 || ipVerType == EIpVersionType.AutoPreferV6)) {
                mSipRegistrationError = ESipRegistrationError.NoVpnV6Address;
            } else {
                mSipRegistrationError = ESipRegistrationError.NoVpnV4Address;
            }

            // Returns without announcing Created. The next register() sees a null account plus the
            // stored error and fails at once.
            mSdkAccount = null;
            return;
        }

        String password = getPassword();

        // getPassword has already stored ServiceUnavailable and dropped any account, so a later
        // register() reports that error.
        if (password == null){
            return;
        }

        // Separate account settings are built for the wifi and the cell transport
        final NetworkData ipV6NetInterfaceData = mNetworkModule.getIpv6NetworkInterface();
        // The IPv6 interface address goes to exactly one of the two settings: the wifi settings
        // when wifi is connected, otherwise the cellular settings.
        String ipv6InterfaceAddr = null;
        if (ipV6NetInterfaceData != null) {
            ipv6InterfaceAddr = ipV6NetInterfaceData.getIpv6();
        }

        // The boolean true selects the wifi variant of the mapped settings; the cellular call
        // below passes false.
        final AccountSettings wifiSettings = ChannelUtils.mapSipAccountSettings(mContextRef.get(), mAccountDataRef.get(), Settings.get(mContextRef.get()), true,
                isVpnActive(), isWifiConnected ? ipv6InterfaceAddr : null, password);

        final AccountSettings cellSettings = ChannelUtils.mapSipAccountSettings(mContextRef.get(), mAccountDataRef.get(), Settings.get(mContextRef.get()), false,
                isVpnActive(), isWifiConnected ? null : ipv6InterfaceAddr, password);

        // createSdkAccount applies both setting sets, conversation settings, SIP timers and the
        // optional alias before the observer hears Created.
        mSdkAccount = createSdkAccount(mAccountDataRef.get(), wifiSettings, cellSettings);

        if (mSdkAccount != null) {
            // Created is reported only when an account object came back.
            mObserver.onStateChanged(ESipRegistrationState.Created, null);
        }
    }

    @Override
    public void destroyAction(final IRegistrationAction action) {
    }

    @Override
    public void deleteAction(final IRegistrationAction action) {
        // Removes the handler and the SDK account and reports Deleted. The error and certificate
        // details are then cleared so a recreated account starts fresh.
        cleanupSdkAccount();
        mSipRegistrationError = null;
        mCertificateDetails = null;
    }

    @Override
    public void registerAction(final IRegistrationAction action) {
        // Settings are rebuilt from the current network state every time, so a register after a
        // network change uses fresh interface data.
        Log.d(TAG, "Registering in SIP account " + mAccountDataRef.get().getStr(EAccountSetting.AccountName));

        final ENetworkType eNetworkType = mNetworkModule.getConnectionType();
        final boolean isWifiConnected = AndroidUtils.isWifiConnected(mContextRef.get());

        final NetworkData ipV6NetInterfaceData = mNetworkModule.getIpv6NetworkInterface();
        String ipv6InterfaceAddr = null;
        if (ipV6NetInterfaceData != null) {
            ipv6InterfaceAddr = ipV6NetInterfaceData.getIpv6();
        }

        String password = getPassword();

        if (password == null){
            // mSipRegistrationError here is the error getPassword just stored. The SDK account has
            // already been removed by then.
            mObserver.onStateChanged(ESipRegistrationState.RegistrationFailed, mSipRegistrationError);
            return;
        }

        final AccountSettings wifiSettings = ChannelUtils.mapSipAccountSettings(mContextRef.get(), mAccountDataRef.get(), Settings.get(mContextRef.get()), true,
                isVpnActive(), isWifiConnected ? ipv6InterfaceAddr : null, password);

        final AccountSettings cellSettings = ChannelUtils.mapSipAccountSettings(mContextRef.get(), mAccountDataRef.get(), Settings.get(mContextRef.get()), false,
                isVpnActive(), isWifiConnected ? null : ipv6InterfaceAddr, password);

        final boolean globalAllow3gCallSetting = Settings.get(mContextRef.get()).getBool(ESetting.Allow3gCall);
        // The account-level permission is computed with the inverted rule in getAllow3gCallAcc,
        // and cellular use needs both values to be true.
        final boolean allow3gCallAccSetting = getAllow3gCallAcc(mContextRef.get(), mAccountDataRef.get());

        // create new SIP account if not yet created
        ESipRegistrationError networkError = null;

        if (mSdkAccount == null) {
            // Covers a register that arrives with no prior successful createAction. Created is
            // reported here without the null check used in createAction.
            mSdkAccount = createSdkAccount(mAccountDataRef.get(), wifiSettings, cellSettings);
            mObserver.onStateChanged(ESipRegistrationState.Created, null);
        }

        // Disable cellular transport when 3G calls are not allowed
        if (!(globalAllow3gCallSetting && allow3gCallAccSetting)) {
            // Index 2 is the transport that createSdkAccount configured with the cellular
            // settings. That call also removes this restriction when it first builds an account.
            mSdkAccount.addRestrictedNetwork(2);
        }

        // add account handler
        mSdkAccount.addHandler(mSipAccountHandler);

        // Default state before the network checks. It is reported as-is when a data network is
        // usable.
        mSdkState = new SdkState(4, 0);

        // Assign network errors if any
        if (eNetworkType == ENetworkType.NONE) {
            // Example: no connection gives the pair 2/1 and NoDataChannel. The observer gets the
            // mapped state with that error, and the account is still enabled.
            mSdkState = new SdkState(2, 1);
            networkError = ESipRegistrationError.NoDataChannel;
        } else if (eNetworkType == ENetworkType.MOBILE && (!globalAllow3gCallSetting || !allow3gCallAccSetting)) {
            // Pair 2/2 marks cellular data that must not be used for calls. The same pair is
            // written in stateChangeAction under the same conditions.
            mSdkState = new SdkState(2, 2);
            networkError = ESipRegistrationError.CellDataNotEnabled;

            // for GenBand a special error is reported
            if (Settings.get(mContextRef.get()).getBool(ESetting.FeatureGenband)) {
                networkError = ESipRegistrationError.CellDataNotEnabledGenband;
            }
        }

        final ESipRegistrationState sipRegState = ChannelUtils.mapSdkStateToSipChannelState(mSdkState.status, mSdkState.reason);

        // The observer is told before enable() so the computed state is published ahead of any SDK
        // status events.
        mObserver.onStateChanged(sipRegState, networkError);

        // enable and register SDK account
        mSdkAccount.enable();
    }

    @Override
    public void unregisterAction(final IRegistrationAction action) {
        // disable SDK account only if it does exist
        if (mSdkAccount != null) {
            Log.d(TAG, "Registering in SIP account " + mAccountDataRef.get().getStr(EAccountSetting.AccountName));

            // Example: after a network failure (status 2) the state becomes 3/0, while a working
            // or pending account becomes 5/0 before disable() runs.
            if (mSdkState.status == 2) {
                mSdkState = new SdkState(3, 0);
            } else {
                mSdkState = new SdkState(5, 0);
            }

            final ESipRegistrationState sipRegState = ChannelUtils.mapSdkStateToSipChannelState(mSdkState.status, mSdkState.reason);
            mObserver.onStateChanged(sipRegState, null);

            // disable and unregister SDK account
            mSdkAccount.disable();

        } else {
            Log.e(TAG, "Unable to find sipAccount");
        }
    }

    @Override
    public void stateChangeAction(final IRegistrationAction registrationAction) {

        // Only state-change actions reach this method. Any other action type would fail this cast.
        final StateChangeRegistrationAction stateChangeAction = (StateChangeRegistrationAction) registrationAction;

        final Map<String, Object> actionData = stateChangeAction.getData();
        // The event object is changed in place below, so the network override also shows in the
        // transport and signalling fields read later.
        final AccountStatusChangedEvent statusChangedEvent = (AccountStatusChangedEvent) actionData.get(SDK_MSG_KEY);

        IRegistrationChannelError error = null;

        // Translate statuses: step #1 - report a failure if no usable data network is available
        if (statusChangedEvent.getAccountStatus() == 5 ||
                statusChangedEvent.getAccountStatus() == 3) {

            // Network conditions are checked again when the SDK reports status 5 or 3, because a
            // registration attempt may have started before the network dropped.
            final ENetworkType eNetworkType = mNetworkModule.getConnectionType();
            final boolean globalAllow3gCallSetting = Settings.get(mContextRef.get()).getBool(ESetting.Allow3gCall);
            final boolean allow3gCallAccSetting = getAllow3gCallAcc(mContextRef.get(), mAccountDataRef.get());

            if ((eNetworkType == ENetworkType.MOBILE && (!globalAllow3gCallSetting || !allow3gCallAccSetting)) || (eNetworkType == ENetworkType.NONE)) {

                // This path reports NoDataNetworkAvailable, while registerAction reports
                // NoDataChannel for the same status pair 2/1.
                if (eNetworkType == ENetworkType.NONE) {
                    statusChangedEvent.setAccountReason(1);
                    error = ESipRegistrationError.NoDataNetworkAvailable;
                } else {
                    statusChangedEvent.setAccountReason(2);
                    error = ESipRegistrationError.CellDataNotEnabled;
                }

                // Rewriting the status means the mapping below works on the overridden pair, not
                // on the SDK's original status.
                statusChangedEvent.setAccountStatus(2);
            }
        }

        // Any status from the SDK, overridden or not, becomes the new stored pair.
        mSdkState = new SdkState(statusChangedEvent.getAccountStatus(), statusChangedEvent.getAccountReason());
        final ESipRegistrationState sipRegState = ChannelUtils.mapSdkStateToSipChannelState(mSdkState.status, mSdkState.reason);

        Log.d(TAG, "onSipAccountStatusChangedEvent account = " + mAccountDataRef.get().getStr(EAccountSetting.AccountName) + " status = "
                + (sipRegState == null ? "null" : sipRegState.name()));

        // Read from every event, so getData reflects the transport of the most recent status.
        mSipTransportType = getSipTransportType(statusChangedEvent.getTransportType());
        // Translate statuses: step #2
        ESipRegistrationState targetState = sipRegState;
        // Only a failed state triggers the source-address check and the building of a signalling
        // error.
        if (sipRegState == ESipRegistrationState.RegistrationFailed) {

            // If the source address has changed, unregister and register the account again
            final String sourceAddr = getSourceAddress(mAccountDataRef.get());

            // Example: the account was created with no VPN address (""), and now the VPN interface
            // has one. The address is stored, the account is disabled at once and a fresh Register
            // is queued, while this failure is still reported below.
            if (!sourceAddr.equals(mSourceAddress)) {
                mSourceAddress = sourceAddr;
                // Passing null is enough because unregisterAction never reads its argument.
                unregisterAction(null);
                mRegistrationThread.put(ERegistrationAction.Register);
            }

            // Errors from the network override take priority, so signalling details are used only
            // when the network was fine.
            if (error == null) {
                final boolean brandedSipErrors = Settings.get(mContextRef.get()).getBool(ESetting.FeatureBrandedSipErrors);
                String message = statusChangedEvent.getSignalingResponseText();
                final int errorCode = statusChangedEvent.getSignalingStatusCode();

                // if incoming TLS transport type indicates TLS failure -- we need to report cert info.
                if (mAccountDataRef.get().getEnum(EAccountSetting.SipTransport, ESipTransportType.class) == ESipTransportType.TLS) {

                    // TLS 503 error is reponsible for TLS related failure
                    if (errorCode == 503 && mAccountDataRef.get().getBool(EAccountSetting.VerifyTlsCert)) {
                        Log.i(TAG, "Cert info = " + mSipPhoneAndroidRef.get().getCertificateDetails());
                        // Captured from the phone object at failure time so that getData can
                        // expose the certificate the TLS check rejected.
                        mCertificateDetails = mSipPhoneAndroidRef.get().getCertificateDetails();
                    }
                }

                // Stays empty unless BriaSipError yields a user message for a code in 0..999.
                String userMessage = "";

                if (errorCode == 408) {
                    // A 408 with no response text gets the REQUEST_TIMEOUT text only when branded
                    // errors are on; otherwise the empty text is kept.
                    message = TextUtils.isEmpty(message) && brandedSipErrors ? "REQUEST_TIMEOUT" : message;
                }

                // Branded and unbranded SIP error messages
                if (errorCode >= 0 && errorCode < 1000) {
                    // User text is looked up before the code is appended, so the lookup sees the
                    // raw response text.
                    userMessage = new BriaSipError(errorCode, message).getUserMsg(mContextRef.get(), brandedSipErrors);
                    // Example: response text "Forbidden" with code 403 becomes "Forbidden ( 403
                    // )", which is used only if the user message is empty.
                    message += " ( " + errorCode + " )";
                }

                message = userMessage.isEmpty() ? message : userMessage;
                // A 200 status yields an error object with a null message, not a missing error.
                message = errorCode == 200 ? null : message; // no error message for status code 200

                // The error always carries the signalling code, even when the message was set to
                // null.
                error = new RegistrationChannelError(ERegistrationChannel.Sip, errorCode, message);
            }
        } else if (sipRegState == ESipRegistrationState.Unregistered) {
            mCertificateDetails = null;
        } else if (sipRegState == ESipRegistrationState.Registered) {

            // Set NAT settings as needed
            applyNatSettings(mNetworkModule.getConnectionType(), statusChangedEvent.getIpVersionInUse());

            // DTMF and NAT settings are applied on each Registered event because they go to the
            // SDK conversation API of the live account.
            applyDtmfSettings();

            mCertificateDetails = null;

            // even if registered, the account should become RegisteredOutboundOnly
            // if incoming calls are not allowed
            if (!mAccountDataRef.get().getBool(EAccountSetting.AllowIncomingCalls)) {
                // The stored SDK pair still maps to Registered; only the state sent to the
                // observer is narrowed.
                targetState = ESipRegistrationState.RegisteredOutboundOnly;
            }
        }

        // Every status event ends in exactly one observer call, with either a network error, a
        // signalling error or null.
        mObserver.onStateChanged(targetState, error);
    }

    private String getSourceAddress(final AccountData accountData) {
        // An empty string means the default interface should be used. It is returned whenever the
        // preference is not VPN, no VPN interface exists or the IP-version setting matches no
        // branch.
        String sourceAddr = "";

        // only used if interface preference is VPN
        final ENetworkInterfaceType prefNetInterfaceType = (ENetworkInterfaceType) accountData.getEnum(EAccountSetting.PreferredNetworkInterfaceType,
                ENetworkInterfaceType.class);

        final ENetworkType eNetworkType = mNetworkModule.getConnectionType();
        // Same fallback as in createAction: with no connection the wifi IP-version setting decides
        // which VPN address is used.
        final ENetworkType ipVerNetType = eNetworkType == ENetworkType.NONE ? ENetworkType.WIFI : eNetworkType;
        final EAccountSetting ipVerAccSetting = ipVerNetType == ENetworkType.WIFI ?
                EAccountSetting.IpVersionTypeWifi : EAccountSetting.IpVersionTypeMobile;
        final EIpVersionType ipVerType = (EIpVersionType) accountData.getEnum(ipVerAccSetting, EIpVersionType.class);

        if (prefNetInterfaceType == ENetworkInterfaceType.Vpn) {
            // The true argument matches the call in isVpnActive, so both checks look at the same
            // VPN interface data.
            final NetworkData netInterfaceData = mNetworkModule.getVpnNetworkInterface(true);

            // Pick the VPN address matching the preferred IP version
            if (netInterfaceData != null) {
                if (ipVerType == EIpVersionType.AutoPreferV6 || ipVerType == EIpVersionType.IPv6) {
                    sourceAddr = netInterfaceData.getIpv6();
                } else if (ipVerType == EIpVersionType.IPv4 || ipVerType == EIpVersionType.AutoPreferV4) {
                    sourceAddr = netInterfaceData.getIp();
                }
            }
        }

        return sourceAddr;
    }

    private String getPassword() {
        String password = null;
        // IMEI-based authentication
        if (Settings.get(mContextRef.get()).getBool(ESetting.FeatureImeiAuthenticate)) {
            final String imeiInfo = Utils.getTelephonyId(mContextRef.get());

            if (!TextUtils.isEmpty(mAccountDataRef.get().getStr(EAccountSetting.IMEISecurityCode)) && imeiInfo != null) {
                password = Utils.calculateIpcoPassword(imeiInfo, mAccountDataRef.get().getStr(EAccountSetting.IMEISecurityCode));
            } else {
                // The log names the missing piece: an IMEI that could not be read is reported
                // before an empty security code.
                Log.e(TAG, imeiInfo == null ? "Unable to retrieve IMEI, not logging in" : "Empty IMEISecurityCode, not logging in");

                // Any existing SDK account is removed, so a later register must create a new one;
                // cleanup also reports Deleted.
                if (mSdkAccount != null) {
                    cleanupSdkAccount();
                }
                // IMEI error need to mapped to SipRegistrationChannelImpl error
                mSipRegistrationError = ESipRegistrationError.ServiceUnavailable;
                mSdkAccount = null;
                return null;
            }

        } else {
            // Without IMEI authentication the stored password is returned as is, and null is
            // possible only if the setting itself is null.
            password = mAccountDataRef.get().getStr(EAccountSetting.Password);
        }
        return password;
    }

    private void applyNatSettings(final ENetworkType networkType, final int currentIpVersion) {
        boolean disableNatTraversal = false;

        if (networkType != ENetworkType.NONE) {
            // Any connected type other than WIFI, such as MOBILE, reads the mobile IP-version
            // setting.
            final EAccountSetting ipVersionAcc = networkType == ENetworkType.WIFI ? EAccountSetting.IpVersionTypeWifi : EAccountSetting.IpVersionTypeMobile;
            final EIpVersionType ipVersionInUse = (EIpVersionType) mAccountDataRef.get().getEnum(ipVersionAcc, EIpVersionType.class);

            // If network type is IPv6, then we have to disable NAT traversal on conversation
            if (ipVersionInUse == EIpVersionType.AutoPreferV4 || ipVersionInUse == EIpVersionType.AutoPreferV6) {
                // With an automatic IP mode the decision rests on the version the SDK reports in
                // use; the log treats value 1 as IPv6.
                if (currentIpVersion == 1) {
                    Log.i(TAG, "IP version in use is V6");
                    disableNatTraversal = true;
                }
            } else if (ipVersionInUse == EIpVersionType.IPv6) {
                // A fixed IPv6 setting always disables NAT traversal, whatever version the SDK
                // reports.
                disableNatTraversal = true;
            }

            if (disableNatTraversal) {
                Log.i(TAG, "Disabling NAT in conversation settings for IPv6 network");

                // Settings are rebuilt from the account for the current transport, and only the
                // two NAT fields are then set to 0 before being made the default.
                ConversationSettings conversationSettings = ChannelUtils.mapConversationSettings(mAccountDataRef.get(), Settings.get(mContextRef.get()),
                        networkType == ENetworkType.WIFI, isVpnActive());

                conversationSettings.setNatTraversalMode(0);
                conversationSettings.setNatTraversalServerSource(0);
                SipConversationApi.get(mSdkAccount).setDefaultSettings(conversationSettings);
            } else {
                // When NAT stays enabled nothing is sent to the SDK, so the defaults set in
                // createSdkAccount remain in force.
                Log.i(TAG, "No changes to conversation settings");
            }
        }
    }

    private void applyDtmfSettings() {
        // Reset first so modes from an earlier Registered event do not stay in place when the DTMF
        // type changes.
        SipConversationApi.get(mSdkAccount).resetDtmfMode();

        final EDtmfType dtmfType = (EDtmfType) mAccountDataRef.get().getEnum(EAccountSetting.DtmfType, EDtmfType.class);
        // Each case passes the SDK its own fixed mode pairs; any unknown type falls through to the
        // Inband pair.
        switch (dtmfType) {
            case RFC:
                SipConversationApi.get(mSdkAccount).setDtmfMode(0, 1);
                SipConversationApi.get(mSdkAccount).setDtmfMode(1, 2);
                break;
            case SIP:
                SipConversationApi.get(mSdkAccount).setDtmfMode(0, 3);
                SipConversationApi.get(mSdkAccount).setDtmfMode(1, 2);
                break;
            case INBAND:
            default:
                SipConversationApi.get(mSdkAccount).setDtmfMode(0, 2);

                // The error log fires only for the default path, not for a real INBAND setting.
                if (dtmfType != EDtmfType.INBAND) {
                    Log.e(TAG, "Invalid DTMF type, defaulting to Inband");
                }
                break;
        }
    }

    private boolean isVpnActive() {
        // VPN counts as active when the interface exists and has either an IPv4 or an IPv6
        // address.
        final NetworkData netInterfaceData = mNetworkModule.getVpnNetworkInterface(true);
        return  (netInterfaceData != null &&
                (!TextUtils.isEmpty(netInterfaceData.getIp()) || !TextUtils.isEmpty(netInterfaceData.getIpv6())));
    }

    private SipAccount createSdkAccount(final AccountData accountData, final AccountSettings wifiAccSettings, final AccountSettings cellAccSettings) {
        SipAccount sipAccount = null;

        // The account is created with the wifi settings, which also become the base defaults
        // before each transport gets its own settings.
        sipAccount = SipAccountApi.get(mSipPhoneAndroidRef.get()).newAccount(wifiAccSettings);
        // apply account settings checked against minimum current settings
        sipAccount.configureDefaultAccountSettings(wifiAccSettings);
        // A new account starts with no restriction on transport 2; registerAction adds one when 3G
        // calls are not allowed.
        sipAccount.removeRestrictedNetwork(2);

        final ConversationSettings wifiConversationSetings = ChannelUtils.mapConversationSettings(accountData, Settings.get(mContextRef.get()), true, isVpnActive());
        SipConversationApi.get(sipAccount).setDefaultSettings(wifiConversationSetings);
        Log.d(TAG, "Set conversation settings for wifi transport");

        // Transport index 1 gets the wifi conversation settings, and index 2 below gets the
        // cellular ones.
        SipConversationApi.get(sipAccount).setTransportSettings(wifiConversationSetings, 1);

        final ConversationSettings cellConversationSetings = ChannelUtils.mapConversationSettings(accountData, Settings.get(mContextRef.get()), false, isVpnActive());
        Log.d(TAG, "Set conversation settings for cell transport");
        SipConversationApi.get(sipAccount).setTransportSettings(cellConversationSetings, 2);

        Log.d(TAG, "Configure account settings for wifi transport");
        sipAccount.configureTransportAccountSettings(wifiAccSettings, 1);
        Log.d(TAG, "Configure account settings for cell transport");
        sipAccount.configureTransportAccountSettings(cellAccSettings, 2);
        // Applied after both transports are configured so the SDK takes them as one update.
        sipAccount.applySettings();

        // SIP timer values in milliseconds come from global settings, so every account shares the
        // same values.
        final int T1 = Settings.get(mContextRef.get()).getInt(ESetting.SipT1Timeout);
        final int T2 = Settings.get(mContextRef.get()).getInt(ESetting.SipT2Timeout);
        final int T4 = Settings.get(mContextRef.get()).getInt(ESetting.SipT4Timeout);
        final int TD = Settings.get(mContextRef.get()).getInt(ESetting.SipTDTimeout);
        sipAccount.setT1TimerValueMs(T1);
        sipAccount.setT2TimerValueMs(T2);
        sipAccount.setT4TimerValueMs(T4);
        sipAccount.setTDTimerValueMs(TD);


        if (Settings.get(mContextRef.get()).getBool(ESetting.FeatureGenband)) {
            Log.d(TAG, "Enabling alias for account " + accountData.getStr(EAccountSetting.AccountName));
            // short pause before enabling the alias
            try {
                // Blocks the calling thread for 300 ms. An interruption is only logged, and the
                // alias is still turned on afterwards.
                Thread.sleep(300);
            } catch (InterruptedException e) {
                Log.d(TAG, e.toString());
            }

            sipAccount.setUseAlias(true);

        }
        return sipAccount;
    }

    private void cleanupSdkAccount() {
        if (mSdkAccount != null) {
            // The handler is removed before the account, so no further status events are queued
            // for an account that is gone.
            mSdkAccount.removeHandler(mSipAccountHandler);
            SipAccountApi.get(mSipPhoneAndroidRef.get()).removeAccount(mSdkAccount);
            mObserver.onStateChanged(ESipRegistrationState.Deleted, null);
            mSdkAccount = null;
            // Resets to the same pair as a new SdkState, so getState maps this account as if it
            // had never been registered.
            mSdkState = new SdkState(3, 0);
        }
    }

    private boolean getAllow3gCallAcc(@NonNull final Context context, final AccountData accountData) {
        // The meaning of Disable3gCallAcc flips when FeatureGenband is on. Example:
        // Disable3gCallAcc true allows 3G calls with FeatureGenband and blocks them without it.
        return Settings.get(context).getBool(ESetting.FeatureGenband)
                ? accountData.getBool(EAccountSetting.Disable3gCallAcc) : !accountData.getBool(EAccountSetting.Disable3gCallAcc);
    }

    private ESipTransportType getSipTransportType(final int statusChangedEventTransportType) {
        // Maps SDK transport codes to the branding enum; any other code gives null, which leaves
        // ActualSipTransportType out of getData.
        switch (statusChangedEventTransportType) {
            case 3:
                return ESipTransportType.TCP;
            case 2:
                return ESipTransportType.UDP;
            case 1:
                return ESipTransportType.AUTO;
            case 4:
                return ESipTransportType.TLS;
            default:
                return null;
        }
    }

    /**
     * Only status changes are acted on; adornment and licensing events are received and ignored.
     */
    private SipAccountHandler mSipAccountHandler = new SipAccountHandler.SipAccountHandlerAdapter() {

        @Override
        public void onAccountAdornmentEvent(final SipAccount sipAccount, final AccountAdornmentEvent adornmentEvent) {
        }

        @Override
        public void onLicensingError(final SipAccount sipAccount, final LicensingErrorEvent licensingErrorEvent) {
        }

        @Override
        public void onSipAccountStatusChangedEvent(SipAccount sipAccount, AccountStatusChangedEvent statusChangedEvent) {

            // The callback does no work itself; it wraps the account and event into an action so
            // the change is handled by stateChangeAction along with the other queued actions.
            final Map<String, Object> actionData = new HashMap<String, Object>();
            actionData.put(SDK_ACC_KEY, sipAccount);
            actionData.put(SDK_MSG_KEY, statusChangedEvent);
            mRegistrationThread.put(new StateChangeRegistrationAction(actionData));
        }
    };
}
