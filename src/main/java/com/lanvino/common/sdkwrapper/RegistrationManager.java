/*
 * Keeps the app's SIP and XMPP accounts paired with SDK account objects in concurrent maps,
 * enables and disables those SDK accounts on login and logout, and turns each SDK status event
 * into an EAccountStatus for the attached IRegistrationManagerObserver instances. Push-enabled
 * XMPP accounts depend on an ordered chain: connectCloudServices starts the cloud connector, its
 * Connected event fetches the agent and push phones and asks the agent for its account states, and
 * that state report creates or re-creates the proxied XMPP accounts and logs them in. A SIP
 * registration that fails after the local IPv4 address changed is logged out and queued in
 * pendingRegistrations, and a later status 2 or 3 event for it logs it in again. After a SIP
 * account reaches status 1, MWI setup is posted to a main-looper handler and the DTMF modes of its
 * conversation API are set again.
 */
package com.lanvino.common.sdkwrapper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.lanvino.common.R;
import com.lanvino.common.controller.settings.branding.EDtmfType;
import com.lanvino.common.controller.settings.branding.EIpVersionType;
import com.lanvino.common.controller.settings.branding.ESipTransportType;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.network.INetworkObserver;
import com.lanvino.common.network.NetworkModule;
import com.lanvino.common.util.BriaSipError;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SyncObservableDelegate;
import com.lanvino.common.util.ThreadExecutors;
import com.counterpath.sdk.CpCloudConnectorApi;
import com.counterpath.sdk.SipAccount;
import com.counterpath.sdk.SipAccountApi;
import com.counterpath.sdk.SipConversationApi;
import com.counterpath.sdk.XmppAccount;
import com.counterpath.sdk.XmppAccountJsonApiProxy;
import com.counterpath.sdk.XmppPushNotificationApi;
import com.counterpath.sdk.android.SipPhoneAndroid;
import com.counterpath.sdk.handler.CloudConnectorHandler;
import com.counterpath.sdk.handler.SipAccountHandler;
import com.counterpath.sdk.handler.XmppAccountHandler;
import com.counterpath.sdk.handler.XmppAccountJsonApiHandler;
import com.counterpath.sdk.handler.XmppPushNotificationHandler;
import com.counterpath.sdk.pb.CloudConnector;
import com.counterpath.sdk.pb.Conversation;
import com.counterpath.sdk.pb.Xmpp;

import java.lang.ref.WeakReference;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Logs accounts in and out of the SDK and turns the SDK's account events into account statuses for
 * its observers. SIP events go through {@code SipStatusHandler}, the cloud XMPP agent's account
 * report through {@code XmppPushAccountsStateHandler}, and the cloud connector's status through
 * {@code CloudConnectorStatusHandler}.
 */
public class RegistrationManager implements IObservable<IRegistrationManagerObserver> {
    private static final String TAG = "RegistrationManager";
    /** Names of the cloud connector's services. */
    static final String XMPP_AGENT_SERVICE = "xmppagent";
    static final String PUSH_NOTIFICATION_SERVICE = "pushnotification";

    private final Context mContext;
    private final SipPhoneAndroid mSdk;
    private final SyncObservableDelegate<IRegistrationManagerObserver> mObservers = new SyncObservableDelegate<>();

    /**
     * Held weakly so this manager does not keep the stack manager alive; handleMwiMessage and
     * logoutAccount skip their MWI work when it has been cleared.
     */
    final WeakReference<SipStackManager> mStackManagerRef;
    /**
     * Events interface of the accounts controller, cast from getEvents(); used to list enabled and
     * push accounts, read the battery-saver state and test for the primary account.
     */
    final IAccountsCtrlActions mAccountsCtrl;
    final ISettingsCtrlActions mSettingsCtrl;
    final NetworkModule mNetworkModule;

    /**
     * One SIP handler instance is shared by all SDK SIP accounts created in loginAccount; a
     * re-login removes it before adding it, so it is not attached twice.
     */
    final SipAccountHandler handler = new SipStatusHandler();
    /**
     * Added to the XMPP agent's phone once the cloud connector reports Connected, so the agent's
     * account state reports reach XmppPushAccountsStateHandler.
     */
    final XmppAccountJsonApiHandler mXmppAccountJsonApiHandler = new XmppPushAccountsStateHandler();
    final CloudConnectorHandler mCloudConnectorHandler = new CloudConnectorStatusHandler();
    /**
     * Added to the push API when the device is created; its failure callback resets
     * mEndpointHandle so the next Connected event creates and registers the device again.
     */
    final XmppPushNotificationHandler mPushNotificationHandler = new PushRegistrationHandler();
    /**
     * Attached by loginXmpp to each XMPP account it logs in, whether created directly or through
     * the agent proxy.
     */
    private final XmppAccountHandler mXmppAccountHandler = new XmppStatusHandler();

    /**
     * Filled on the first login of a SIP account; logoutAccount only disables the SDK account, so
     * the entry stays and the next login enables the same SDK account again.
     */
    final Map<Account, SipAccount> sipAccounts = new ConcurrentHashMap<>();
    /**
     * SDK SIP accounts that run through a Stretto tunnel, mapped back to their app account; their
     * status events bypass the normal status mapping in SipStatusHandler.
     */
    final Map<SipAccount, Account> strettoAccounts = new ConcurrentHashMap<>();
    /**
     * Holds both direct and agent-proxied XMPP accounts; the state handler also puts proxy
     * accounts here that it re-creates from a saved handle.
     */
    final Map<Account, XmppAccount> xmppAccounts = new ConcurrentHashMap<>();
    /**
     * SIP accounts logged out after failing to register from a changed source address; a later
     * status 2 or 3 event for such an account takes it off this list and logs it in again.
     */
    final List<SipAccount> pendingRegistrations = new CopyOnWriteArrayList<>();
    /**
     * Last SDK account status per SIP account handle, written before observers are told and read
     * by isConnected and getAccountStatusFromSipMap.
     */
    final Map<Integer, Integer> sdkAccountStatus = new ConcurrentHashMap<>();
    /**
     * Keyed by account nickname; SipStatusHandler opens and removes the entry on a status 2 or 3
     * event, releasing any thread blocked on that condition.
     */
    final Map<String, ConditionVariable> mUnregisterSyncVariables = new ConcurrentHashMap<>();
    /**
     * Main-looper handler created in the constructor; it runs handleMwiMessage for the messages
     * SipStatusHandler posts after a registration.
     */
    final Handler mMwiHandler;

    /**
     * Last status the cloud connector reported; connectCloudServices returns at once while it is
     * Connected.
     */
    CloudConnector.ServiceConnectionStatus mServicesConnectionStatus = CloudConnector.ServiceConnectionStatus.ServiceConnectionStatus_Disconnected;
    /**
     * Service names compared with the service descriptions in each connector event; the
     * constructor sets them to the two constants above.
     */
    String mXmppAgentServiceId;
    String mPushNotificationServiceId;
    /**
     * Auth token taken from the most recent Connected event.
     */
    String mToken;
    /**
     * Phone the connector gives for the XMPP agent service; null until a Connected event lists
     * that service, and connectXmppAcc defers push accounts while it is null.
     */
    SipPhoneAndroid mXmppProxyPhoneAndroid;
    /**
     * Phone for the push notification service; getPushNotificationSdk falls back to the main SDK
     * while this is null.
     */
    SipPhoneAndroid mPushNotificationPhoneAndroid;
    final CpCloudConnectorApi mCloudConnectorApi;
    /**
     * -1 means no cloud connector exists yet; only then does connectCloudServices add the handler
     * and create one.
     */
    int mCloudConnectorHandle = -1;
    /**
     * -1 means no push device exists; the Connected event creates one, and a push registration
     * failure sets it back to -1.
     */
    int mEndpointHandle = -1;
    /**
     * Recomputed from settings at construction and before each cloud connect attempt.
     */
    boolean mDisableCloudServices;
    /**
     * Set by logoutAllActive unless the battery saver is on; each SIP or XMPP login clears it.
     */
    private boolean mIsDeregistered;

    /**
     * Takes the accounts and settings event interfaces from the controller and the network module
     * from the app graph; readCloudServicesSetting runs last because it reads mSettingsCtrl.
     */
    RegistrationManager(Context context, SipPhoneAndroid sdk, SipStackManager stackManager, IController controller) {
        mContext = context;
        mSdk = sdk;
        mStackManagerRef = new WeakReference<>(stackManager);
        mAccountsCtrl = (IAccountsCtrlActions) controller.getAccountsCtrl().getEvents();
        mSettingsCtrl = controller.getSettingsCtrl().getEvents();
        mNetworkModule = BriaGraph.INSTANCE.getNetworkModule();
        // Messages sent to this handler run handleMwiMessage on the main thread.
        mMwiHandler = new Handler(Looper.getMainLooper(), this::handleMwiMessage);
        mCloudConnectorApi = CpCloudConnectorApi.get(sdk);
        mXmppAgentServiceId = XMPP_AGENT_SERVICE;
        mPushNotificationServiceId = PUSH_NOTIFICATION_SERVICE;
        readCloudServicesSetting();
    }

    /** The cloud services (XMPP agent, push notifications) sit behind the push server, which settings may name later (provisioning). */
    private void readCloudServicesSetting() {
        // Both conditions must pass for cloud services to be on: for example, the push feature
        // enabled with an empty push server URL still disables them.
        mDisableCloudServices = !mSettingsCtrl.getBool(ESetting.FeaturePush) || TextUtils.isEmpty(mSettingsCtrl.getStr(ESetting.PushServerUrl));
    }

    /** Logs in to the cloud services that XMPP push accounts use, again when the last login failed or was lost. */
    void connectCloudServices() {
        // Settings are read again on each call so a server URL provisioned after construction
        // takes effect.
        readCloudServicesSetting();
        // Returns while disabled or already connected, so calling this from every push XMPP login
        // does not start a second connection.
        if (mDisableCloudServices || mServicesConnectionStatus == CloudConnector.ServiceConnectionStatus.ServiceConnectionStatus_Connected) {
            return;
        }
        // The connector and its handler are set up only once; later calls reuse the handle and
        // only refresh the connection settings and services.
        if (mCloudConnectorHandle == -1) {
            mCloudConnectorApi.addHandler(mCloudConnectorHandler);
            mCloudConnectorHandle = mCloudConnectorApi.CreateCloudConnector();
        }
        // Server URL, key and secret are all read from settings on each attempt.
        mCloudConnectorApi.SetConnectionSettings(mCloudConnectorHandle, mSettingsCtrl.getStr(ESetting.PushServerUrl),
                mSettingsCtrl.getStr(ESetting.PushServerKey), mSettingsCtrl.getStr(ESetting.PushServerSecret));
        String region = mSettingsCtrl.getStr(ESetting.Region);
        // Both services are requested in the configured region, which the Connected event later
        // reads again to fetch the phone for each service.
        mCloudConnectorApi.AddService(mCloudConnectorHandle, region, mXmppAgentServiceId);
        mCloudConnectorApi.AddService(mCloudConnectorHandle, region, mPushNotificationServiceId);
        mCloudConnectorApi.Connect(mCloudConnectorHandle);
    }

    /**
     * Logs every account out first, then disconnects the cloud connector and drops its handler
     * when one was created.
     */
    void stop() {
        logoutAllActive();
        if (mCloudConnectorHandle != -1) {
            mCloudConnectorApi.Disconnect(mCloudConnectorHandle);
            mCloudConnectorApi.removeHandler(mCloudConnectorHandler);
        }
    }

    /**
     * Adds the MWI handler for the SDK account in msg.obj and subscribes only for message 1;
     * returning true marks the message handled even when the stack manager is gone.
     */
    private boolean handleMwiMessage(Message msg) {
        SipStackManager stackManager = mStackManagerRef.get();
        if (stackManager == null) {
            return true;
        }
        SipAccount account = (SipAccount) msg.obj;
        MwiManager mwi = stackManager.getMwiManager();
        mwi.addHandler(account);
        // 1 subscribes; 2 only listens for unsolicited notifications.
        if (msg.what == 1) {
            mwi.subscribe(account);
        }
        return true;
    }

    SipPhoneAndroid getSdk() {
        return mSdk;
    }

    Context getContext() {
        return mContext;
    }

    SipPhoneAndroid getXmppProxySdk() {
        return mXmppProxyPhoneAndroid;
    }

    /**
     * Falls back to the main SDK when the push service phone was not obtained.
     */
    SipPhoneAndroid getPushNotificationSdk() {
        return mPushNotificationPhoneAndroid != null ? mPushNotificationPhoneAndroid : mSdk;
    }

    /**
     * Matches SIP accounts by SDK handle rather than object identity, so another wrapper for the
     * same SDK account is still found; tunnel-only accounts are then looked up in strettoAccounts
     * by the object itself.
     */
    public Account getAccount(SipAccount sipAccount) {
        for (Map.Entry<Account, SipAccount> e : sipAccounts.entrySet()) {
            if (e.getValue().handle() == sipAccount.handle()) {
                return e.getKey();
            }
        }
        return strettoAccounts.get(sipAccount);
    }

    /**
     * Compares the handle values of each stored XMPP account; null when none matches.
     */
    public Account getAccount(XmppAccount xmppAccount) {
        for (Map.Entry<Account, XmppAccount> e : xmppAccounts.entrySet()) {
            if (e.getValue().handle().get() == xmppAccount.handle().get()) {
                return e.getKey();
            }
        }
        return null;
    }

    public XmppAccount getXmppAccount(Account account) {
        return account == null ? null : xmppAccounts.get(account);
    }

    /**
     * Linear scan by handle, since the agent's state reports name accounts only by this number;
     * null when none matches.
     */
    XmppAccount getXmppAccountFromHandle(int handle) {
        for (XmppAccount a : xmppAccounts.values()) {
            if (a.handle().get() == handle) {
                return a;
            }
        }
        return null;
    }

    public boolean isStrettoTunnelEnabledForSipAccount(SipAccount account) {
        return account != null && strettoAccounts.containsKey(account);
    }

    /**
     * Returns the same account when it is a value in strettoAccounts, otherwise null.
     */
    public Account getAccountFromStrettoMap(Account account) {
        return strettoAccounts.containsValue(account) ? account : null;
    }

    /** A tunnel account's status goes to the observers as it is; true when it was handled. */
    boolean onStrettoTunnelAccountStatusChanged(SipAccount sipAccount, Account account,
                                                com.counterpath.sdk.pb.Account.AccountEvents.AccountStatusChangedEvent event) {
        // The status comes straight from the event's status and reason, without the network and
        // incoming-call adjustments the normal SIP path applies.
        EAccountStatus status = TypeMapping.mapAccountStatus(event.getAccountStatus(), event.getAccountReason());
        sdkAccountStatus.put(sipAccount.handle(), event.getAccountStatus());
        // The response text is dropped for a 200 code, as in the normal SIP path.
        notifyObserver(o -> o.onAccountStatusChanged(account, sipAccount, status, event.getAccountStatus(), event.getSignalingStatusCode(),
                event.getSignalingStatusCode() == 200 ? null : event.getSignalingResponseText()));
        return true;
    }

    /** 1 when the account is enabled in the SDK for push; the last SDK status otherwise, -1 if none. */
    public int getAccountStatusFromSipMap(Account account) {
        // -1 both when the account was never logged in and when no status event has arrived yet
        // for its SDK handle.
        SipAccount sipAccount = sipAccounts.get(account);
        if (sipAccount == null) {
            return -1;
        }
        Integer status = sdkAccountStatus.get(sipAccount.handle());
        return status == null ? -1 : status;
    }

    /** The local address the account registers from; "" without network. */
    String getSourceAddress(Account account) {
        // Takes the first IPv4 address of the first interface that is up and not loopback, in
        // enumeration order; the account argument does not change the result.
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp() || nif.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while enumerating interfaces falls through to the empty result.
            Log.w(TAG, "getSourceAddress", e);
        }
        // An empty result differs from any non-empty stored address, so a failed registration
        // after the network is lost counts as an address change in SipStatusHandler.
        return "";
    }

    boolean isVpnActive(Account account) {
        // Active when the VPN interface is up with an IPv4 or IPv6 address.
        com.lanvino.common.network.NetworkData vpn = mNetworkModule.getVpnNetworkInterface(true);
        // Either address family is enough; a null interface from the network module means no VPN.
        return vpn != null && (!TextUtils.isEmpty(vpn.getIp()) || !TextUtils.isEmpty(vpn.getIpv6()));
    }

    /**
     * Returns 0 when the login went to the SDK; -3 without a data channel and -5 when cell data
     * may not be used for this account.
     */
    public int loginAccount(Account account) {
        // Read once and used for both the no-network check and the cell-data check below.
        INetworkObserver.ENetworkType type = mNetworkModule.getConnectionType();
        if (type == INetworkObserver.ENetworkType.NONE) {
            // With no network nothing is created or enabled and sipAccounts is left unchanged.
            return -3;
        }
        // XMPP accounts skip the cell-data check and return 0 even when connectXmppAcc defers the
        // login until the cloud connector is connected.
        if (account.getType() == EAccountType.Xmpp) {
            connectXmppAcc(account);
            return 0;
        }
        // Only SIP logins are refused on mobile data: for example, type MOBILE with
        // getAllow3gCallAcc false returns -5 before any SDK account is made or enabled.
        if (type == INetworkObserver.ENetworkType.MOBILE && !account.getAllow3gCallAcc(mContext)) {
            return -5;
        }
        SipAccount sipAccount = sipAccounts.get(account);
        if (sipAccount == null) {
            // VPN state is sampled once so that all settings built below agree on it.
            boolean vpn = isVpnActive(account);
            // The SDK account is created from the settings built with the flag true, and the
            // shared handler is attached before any settings are applied.
            sipAccount = SipAccountApi.get(mSdk).newAccount(TypeMapping.mapAccountSettings(mContext, account, mSettingsCtrl, true, vpn, null, null, null));
            sipAccount.addHandler(handler);
            SipConversationApi.get(sipAccount).setDefaultSettings(TypeMapping.mapConversationSettings(account, mSettingsCtrl, true, vpn));
            // Transport slot 1 gets the settings built with the flag true and slot 2 those built
            // with false; both are configured before applySettings.
            sipAccount.configureTransportAccountSettings(TypeMapping.mapAccountSettings(mContext, account, mSettingsCtrl, true, vpn, null, null, null), 1);
            sipAccount.configureTransportAccountSettings(TypeMapping.mapAccountSettings(mContext, account, mSettingsCtrl, false, vpn, null, null, null), 2);
            sipAccount.applySettings();
            // Stored so later logins and status events find and reuse this SDK account instead of
            // creating another.
            sipAccounts.put(account, sipAccount);
        } else {
            // SipStatusHandler takes the handler off the SDK account of a disabled account once it is unregistered
            sipAccount.removeHandler(handler);
            sipAccount.addHandler(handler);
        }
        // The address at login time is saved so a later failed registration can tell whether the
        // local address changed.
        account.setSourceAddress(getSourceAddress(account));
        mIsDeregistered = false;
        // Enabling starts registration; the outcome arrives later through SipStatusHandler.
        sipAccount.enable();
        return 0;
    }

    /**
     * Looks for a SIP account with the nickname first; only when none matches is an XMPP account
     * with that nickname disconnected.
     */
    public void logoutAccount(String nickname) {
        for (Map.Entry<Account, SipAccount> e : sipAccounts.entrySet()) {
            if (TextUtils.equals(e.getKey().getStr(EAccountSetting.Nickname), nickname)) {
                SipStackManager stackManager = mStackManagerRef.get();
                if (stackManager != null) {
                    stackManager.getMwiManager().unsubscribe(e.getValue());
                }
                // Only the SDK account is disabled; its map entries stay for the next login.
                e.getValue().disable();
                return;
            }
        }
        disconnectXmppAcc(nickname);
    }

    /**
     * Login results are ignored, so an account refused for lack of network or cell data is simply
     * skipped.
     */
    public void loginAllActive() {
        // the enabled accounts (the accounts controller disables them all when unlicensed)
        for (Account account : mAccountsCtrl.getEnabledAccounts(EAccountType.Sip, EAccountType.Xmpp)) {
            loginAccount(account);
        }
    }

    public void logoutAllActive() {
        // Works on snapshots of the key sets so accounts added during the loop are not visited.
        for (Account account : new ArrayList<>(sipAccounts.keySet())) {
            logoutAccount(account.getStr(EAccountSetting.Nickname));
        }
        for (Account account : new ArrayList<>(xmppAccounts.keySet())) {
            disconnectXmppAcc(account.getStr(EAccountSetting.Nickname));
        }
        // the battery saver's logout is no deregistration: leaving the saver logs the accounts in again
        mIsDeregistered = !mAccountsCtrl.getInBatterySaver();
    }

    public boolean getIsDeregistered() {
        return mIsDeregistered;
    }

    /**
     * Push accounts need the cloud connector first; connectCloudServices returns at once when
     * cloud services are disabled or already connected.
     */
    public void connectXmppAcc(Account account) {
        boolean push = account.getBool(EAccountSetting.UsePushNotifications);
        if (push) {
            connectCloudServices();
        }
        XmppAccount xmppAccount = xmppAccounts.get(account);
        // An existing SDK XMPP account is reused and only logged in again.
        if (xmppAccount == null) {
            // A push account goes through the agent proxy only while cloud services are enabled;
            // otherwise it is created directly on the main SDK like a non-push account.
            if (push && !mDisableCloudServices) {
                if (getXmppProxySdk() == null) {
                    // the agent's state report (XmppPushAccountsStateHandler) logs the account in on the agent once the cloud is connected
                    return;
                }
                xmppAccount = createXmppPushAccount(account);
            } else {
                xmppAccount = XmppAccount.create(mSdk, TypeMapping.mapXmppAccountSettings(account));
                xmppAccounts.put(account, xmppAccount);
            }
        }
        loginXmpp(account, xmppAccount);
    }

    /**
     * Disables only the first XMPP account with the nickname; the map entry stays.
     */
    public void disconnectXmppAcc(String nickname) {
        for (Map.Entry<Account, XmppAccount> e : xmppAccounts.entrySet()) {
            if (TextUtils.equals(e.getKey().getStr(EAccountSetting.Nickname), nickname)) {
                e.getValue().disable();
                return;
            }
        }
    }

    public boolean isConnected(String nickname) {
        // SIP accounts are checked first, by stored SDK status 1 or 7; XMPP accounts by the app
        // account's own status. An unknown nickname gives false.
        for (Map.Entry<Account, SipAccount> e : sipAccounts.entrySet()) {
            if (TextUtils.equals(e.getKey().getStr(EAccountSetting.Nickname), nickname)) {
                Integer status = sdkAccountStatus.get(e.getValue().handle());
                return status != null && (status == 1 || status == 7);
            }
        }
        for (Account account : xmppAccounts.keySet()) {
            if (TextUtils.equals(account.getStr(EAccountSetting.Nickname), nickname)) {
                return account.getAccountStatus() == EAccountStatus.Registered;
            }
        }
        return false;
    }

    /** Hibernation keeps XMPP accounts off cell data while the app sleeps. */
    public void setXmppAccsHibernationState(boolean hibernate, boolean force) {
        // Sets network restriction 2 on every stored XMPP account; without force, ApplySettings is
        // not called here.
        for (XmppAccount xmppAccount : xmppAccounts.values()) {
            xmppAccount.setNetworkRestriction(2, hibernate);
            if (force) {
                xmppAccount.ApplySettings();
            }
        }
    }

    /**
     * Created on the agent phone, or the main SDK when that phone is missing, reusing the handle
     * saved in the account.
     */
    XmppAccount createXmppPushAccount(Account account) {
        XmppAccount xmppAccount = XmppAccountJsonApiProxy.create(getXmppProxySdk() != null ? getXmppProxySdk() : mSdk,
                TypeMapping.mapXmppAccountSettings(account), account.getInt(EAccountSetting.XmppPushAccountHandle));
        // The new handle is written back so XmppPushAccountsStateHandler can match a later report
        // to this account by its saved handle.
        account.set(EAccountSetting.XmppPushAccountHandle, xmppAccount.handle().get());
        xmppAccounts.put(account, xmppAccount);
        return xmppAccount;
    }

    void loginXmpp(Account account, XmppAccount xmppAccount) {
        // Putting the pair again covers accounts created outside connectXmppAcc; the handler is
        // removed before being added so it is attached once.
        xmppAccounts.put(account, xmppAccount);
        xmppAccount.removeHandler(mXmppAccountHandler);
        xmppAccount.addHandler(mXmppAccountHandler);
        mIsDeregistered = false;
        xmppAccount.enable();
    }

    /** The IM controllers attach their roster and vCard handlers when they see the account registered. */
    void registerXmppHandlers(String nickname, XmppAccount xmppAccount) {
        // Only logs the ready account; callers notify the status observers themselves.
        Log.d(TAG, "XMPP account " + nickname + " ready, handle " + xmppAccount.handle().get());
    }

    /**
     * Looks the app account up by SDK handle and reports the given status with SDK status 3, the
     * code and the message, without a SIP account.
     */
    void fireOnDisconnect(XmppAccount xmppAccount, String nickname, int code, EAccountStatus status, String message) {
        Account account = getAccount(xmppAccount);
        if (account == null) {
            Log.e(TAG, "fireOnDisconnect: no account for " + nickname);
            return;
        }
        notifyObserver(o -> o.onAccountStatusChanged(account, null, status, 3, code, message));
    }

    /**
     * Handles status events of the SDK SIP accounts this manager creates. Tunnel accounts are
     * passed to onStrettoTunnelAccountStatusChanged, SDK accounts with no app account are disabled
     * and removed, and managed accounts get a computed status, a user message, an observer
     * notification and follow-up work chosen by the SDK status.
     */
    private final class SipStatusHandler extends SipAccountHandler.SipAccountHandlerAdapter {
        @Override
        public void onSipAccountStatusChangedEvent(final SipAccount account, final com.counterpath.sdk.pb.Account.AccountEvents.AccountStatusChangedEvent event) {
            Log.d("RegistrationManager", "onSipAccountStatusChangedEvent account id = " + account.handle() + " status = " + event.getAccountStatus() + " reason = " + event.getAccountReason() + " transport = " + event.getTransportType());
            if (isStrettoTunnelEnabledForSipAccount(account)) {
                Account acc = strettoAccounts.get(account);
                // A tunnel event counts only when the app account maps the tunnel session ID back
                // to this same SDK handle; other tunnel events are dropped.
                if (acc == null || acc.getSdkHandleForSessionId(account.getSettings().getTunnelConfig().getStrettoTunnelSessionID()) != account.handle() || !onStrettoTunnelAccountStatusChanged(account, acc, event)) {
                    Log.d("RegistrationManager", "onSipAccountStatusChangedEvent not handled for stretto account");
                    return;
                }
                return;
            }
            // An SDK account with no app account loses the handler and is disabled and removed
            // from the SDK, so its events stop.
            final Account appAccount = getAccount(account);
            if (appAccount == null) {
                Log.e("RegistrationManager", "onSipAccountStatusChangedEvent: Error  account id = " + account.handle() + " not found ");
                Log.d("RegistrationManager", "Remove Handler");
                account.removeHandler(handler);
                Log.d("RegistrationManager", "Disabling unmanaged SDK acc - " + account.handle());
                account.disable();
                SipAccountApi.get(getSdk()).removeAccount(account);
                return;
            }
            // Set when incoming calls cannot work on the current network; it turns a status 5 or 3
            // event into RegistrationFailed with a reason the message step reads.
            boolean forceOutboundOnlyIfAllowIncomingOff;
            final EAccountStatus newStatus;
            String statusMessage;
            String nickname = appAccount.getStr(EAccountSetting.Nickname);
            appAccount.setActualTransportType(event.getTransportType());
            INetworkObserver.ENetworkType type = mNetworkModule.getConnectionType();
            boolean allow3gCallSetting = mSettingsCtrl.getBool(ESetting.Allow3gCall);
            boolean allow3gCallAcc = appAccount.getAllow3gCallAcc(getContext());
            // Both the global and the per-account cell setting must allow mobile data; either one
            // off forces the flag on mobile.
            if (type == INetworkObserver.ENetworkType.MOBILE && (!allow3gCallSetting || !allow3gCallAcc)) {
                forceOutboundOnlyIfAllowIncomingOff = true;
            } else if (type == INetworkObserver.ENetworkType.NONE) {
                forceOutboundOnlyIfAllowIncomingOff = true;
            } else {
                forceOutboundOnlyIfAllowIncomingOff = false;
            }
            // Status 2 or 3 removes the account's MWI handler; a later status 1 posts a message
            // that adds it again.
            if (event.getAccountStatus() == 3 || event.getAccountStatus() == 2) {
                ((SipStackManager) mStackManagerRef.get()).getMwiManager().removeHandler(account);
            }
            // Branch order matters: status 1 without AllowIncomingCalls gives
            // RegisteredOutboundOnly first. Example: status 5 on MOBILE with Allow3gCall off fails
            // the first two tests, so the reason becomes 2 and the status RegistrationFailed.
            if (event.getAccountStatus() == 1 && !appAccount.getBool(EAccountSetting.AllowIncomingCalls)) {
                newStatus = EAccountStatus.RegisteredOutboundOnly;
            } else if ((event.getAccountStatus() != 5 && event.getAccountStatus() != 3) || !forceOutboundOnlyIfAllowIncomingOff) {
                newStatus = TypeMapping.mapAccountStatus(event.getAccountStatus(), event.getAccountReason());
            } else if (type == INetworkObserver.ENetworkType.NONE) {
                // The reason is written into the event so the message step below picks the
                // no-network text.
                event.setAccountReason(1);
                newStatus = EAccountStatus.RegistrationFailed;
            } else {
                // Reason 2 makes the message step below pick the cell-data text.
                event.setAccountReason(2);
                newStatus = EAccountStatus.RegistrationFailed;
            }
            Log.d("RegistrationManager", "onSipAccountStatusChangedEvent account = " + nickname + " status = " + (newStatus == null ? "null" : newStatus.name()));
            // A failure after the local address changed saves the new address, disables the SDK
            // account and queues it, so a later status 2 or 3 event logs it in with the new
            // address.
            if (newStatus == EAccountStatus.RegistrationFailed) {
                String newSrc = getSourceAddress(appAccount);
                if (!newSrc.equals(appAccount.getSourceAddress())) {
                    appAccount.setSourceAddress(newSrc);
                    logoutAccount(nickname);
                    // The contains check keeps one queue entry per SDK account, and tunnel
                    // accounts are never queued.
                    if (!pendingRegistrations.contains(account) && !isStrettoTunnelEnabledForSipAccount(account)) {
                        pendingRegistrations.add(account);
                    }
                }
            }
            boolean brandedSipErrors = mSettingsCtrl.getBool(ESetting.FeatureBrandedSipErrors);
            String msg = event.getSignalingResponseText();
            int code = event.getSignalingStatusCode();
            // A 408 with no text gets a fixed message when branded errors are on, so the error
            // lookup has text to work with.
            if (code == 408 && TextUtils.isEmpty(msg) && brandedSipErrors) {
                msg = "REQUEST_TIMEOUT";
            }
            String userMsg = "";
            // Codes 0 to 999 are looked up as SIP errors; the raw text gets the code appended, as
            // in Forbidden ( 403 ), and a non-empty user message replaces it.
            if (code >= 0 && code < 1000) {
                userMsg = new BriaSipError(code, msg).getUserMsg(getContext(), brandedSipErrors);
                msg = msg + " ( " + code + " )";
            }
            if (!userMsg.isEmpty()) {
                msg = userMsg;
            }
            // Reasons 2 and 1 replace the message with a localized cell-data or no-network text,
            // with a separate cell-data text for the primary account when that feature flag is on;
            // a 200 code becomes 503 so statusMessage is not cleared below.
            if (event.getAccountReason() == 2) {
                if (mSettingsCtrl.getBool(ESetting.FeatureGenband) && mAccountsCtrl.isPrimaryAccount(appAccount)) {
                    Context context = getContext();
                    String string = context == null ? "" : getContext().getString(R.string.tCellDataConnectionIsNotEnabledGenband);
                    msg = string;
                } else {
                    Context context = getContext();
                    String string = context == null ? "" : getContext().getString(R.string.tCellDataConnectionIsNotEnabled);
                    msg = string;
                }
                if (code == 200) {
                    code = 503;
                }
            } else if (event.getAccountReason() == 1) {
                Context context = getContext();
                String string = context == null ? "" : getContext().getString(R.string.tNoDataNetworkAvailable);
                msg = string;
                if (code == 200) {
                    code = 503;
                }
            }
            // For a status 2 event on a TLS account with certificate checking on and code 503, the
            // SDK's certificate details are attached to the status as its tag.
            if (event.getAccountStatus() == 2 && appAccount.getEnum(EAccountSetting.SipTransport, ESipTransportType.class) == ESipTransportType.TLS && code == 503 && appAccount.getBool(EAccountSetting.VerifyTlsCert)) {
                Log.i("RegistrationManager", "Cert info = " + getSdk().getCertificateDetails());
                newStatus.setTag(getSdk().getCertificateDetails());
            }
            // Stored before observers are told, so an observer calling isConnected sees the new
            // status.
            sdkAccountStatus.put(account.handle(), event.getAccountStatus());
            if (code == 200) {
                statusMessage = null;
            } else {
                statusMessage = msg;
            }
            // Observers get the event's own signaling code, while the message was chosen using the
            // adjusted code.
            notifyObserver(observer -> observer.onAccountStatusChanged(appAccount, account, newStatus, event.getAccountStatus(), event.getSignalingStatusCode(), statusMessage));
            switch (event.getAccountStatus()) {
                case 1:
                    if (isStrettoTunnelEnabledForSipAccount(account)) {
                        Log.i("RegistrationManager", "MWI subscription disabled for stretto tunnel account");
                    } else {
                        // MWI work is posted only when a voicemail number is set; MwiSubscription
                        // chooses message 1, which also subscribes, over message 2.
                        String vmNumber = appAccount.getStr(EAccountSetting.VMNumber);
                        if (!TextUtils.isEmpty(vmNumber)) {
                            Log.i("RegistrationManager", "Subscribing for MWI");
                            Message msg2;
                            if (appAccount.getBool(EAccountSetting.MwiSubscription)) {
                                msg2 = mMwiHandler.obtainMessage(1, 0, 0, account);
                                mMwiHandler.sendMessage(msg2);
                            } else {
                                msg2 = mMwiHandler.obtainMessage(2, 0, 0, account);
                                mMwiHandler.sendMessage(msg2);
                            }
                        } else {
                            Log.i("RegistrationManager", "MWI subscription disabled");
                        }
                    }
                    // With a network, NAT traversal is turned off when the IP version setting for
                    // that network is IPv6, or automatic with the event reporting IP version 1.
                    if (type != INetworkObserver.ENetworkType.NONE) {
                        boolean switchOffNatTraversal = false;
                        // WiFi reads IpVersionTypeWifi; any other connected type reads
                        // IpVersionTypeMobile.
                        EIpVersionType ipVersionType = (EIpVersionType) appAccount.getEnum(type == INetworkObserver.ENetworkType.WIFI ? EAccountSetting.IpVersionTypeWifi : EAccountSetting.IpVersionTypeMobile, EIpVersionType.class);
                        if (ipVersionType == EIpVersionType.AutoPreferV4 || ipVersionType == EIpVersionType.AutoPreferV6) {
                            if (event.getIpVersionInUse() == 1) {
                                Log.i("RegistrationManager", "IP version in use is V6");
                                switchOffNatTraversal = true;
                            }
                        } else if (ipVersionType == EIpVersionType.IPv6) {
                            switchOffNatTraversal = true;
                        }
                        if (switchOffNatTraversal) {
                            Log.i("RegistrationManager", "Disabling NAT in conversation settings for IPv6 network");
                            // The defaults are rebuilt for the current network and VPN state
                            // before NAT mode and server source are zeroed, so the other
                            // conversation settings match a fresh login.
                            Conversation.ConversationSettings conversationSettings = TypeMapping.mapConversationSettings(appAccount, mSettingsCtrl, type == INetworkObserver.ENetworkType.WIFI, isVpnActive(appAccount));
                            conversationSettings.setNatTraversalMode(0);
                            conversationSettings.setNatTraversalServerSource(0);
                            SipConversationApi.get(account).setDefaultSettings(conversationSettings);
                        } else {
                            Log.i("RegistrationManager", "No changes to conversation settings");
                        }
                    }
                    // Modes are reset and set again from DtmfType on every status 1 event; for
                    // example SIP sets mode 3 at index 0 and 2 at index 1, and an unknown type
                    // falls back to the INBAND setting.
                    SipConversationApi.get(account).resetDtmfMode();
                    EDtmfType dtmfType = (EDtmfType) appAccount.getEnum(EAccountSetting.DtmfType, EDtmfType.class);
                    switch (dtmfType) {
                        case INBAND:
                            SipConversationApi.get(account).setDtmfMode(0, 2);
                            break;
                        case SIP:
                            SipConversationApi.get(account).setDtmfMode(0, 3);
                            SipConversationApi.get(account).setDtmfMode(1, 2);
                            break;
                        case RFC:
                            SipConversationApi.get(account).setDtmfMode(0, 1);
                            SipConversationApi.get(account).setDtmfMode(1, 2);
                            break;
                        default:
                            SipConversationApi.get(account).setDtmfMode(0, 2);
                            Log.e("RegistrationManager", "Invalid DTMF type, defaulting to Inband");
                            break;
                    }
                    break;
                case 2:
                case 3:
                    // Releases and removes the unregistration waiter stored under this account's
                    // nickname.
                    ConditionVariable condition = (ConditionVariable) mUnregisterSyncVariables.get(appAccount.getStr(EAccountSetting.Nickname));
                    if (condition != null) {
                        Log.d("RegistrationManager", "Clearing condition for account " + account.handle());
                        condition.open();
                        mUnregisterSyncVariables.remove(appAccount.getStr(EAccountSetting.Nickname));
                    }
                    // The account is taken off the queue first; a queued non-tunnel account is
                    // logged in again, otherwise a disabled app account loses the handler, which
                    // the next loginAccount adds back.
                    if (pendingRegistrations.remove(account) && !isStrettoTunnelEnabledForSipAccount(account)) {
                        Log.d("RegistrationManager", "Starting pending registration for account " + appAccount.getStr(EAccountSetting.Nickname));
                        loginAccount(appAccount);
                        break;
                    } else if (appAccount.getAccountStatus() == EAccountStatus.Disabled) {
                        Log.d("RegistrationManager", "Remove Handler");
                        account.removeHandler(handler);
                        break;
                    }
                    break;
                default:
                    break;
            }
            // Saved on the app account after all handling, including a re-login from the queue.
            appAccount.setLastSdkAccountStatus(event.getAccountStatus());
        }

        @Override
        public void onAccountAdornmentEvent(SipAccount account, com.counterpath.sdk.pb.Account.AccountEvents.AccountAdornmentEvent event) {
        }
    }

    /**
     * Handles the agent's report of all its proxied XMPP accounts. Each reported handle is matched
     * to a stored SDK account or, failing that, to an enabled push account's saved handle, in
     * which case the proxy account is re-created from the reported settings. Enabled push accounts
     * not named in the report get a new proxy account and are logged in.
     */
    private final class XmppPushAccountsStateHandler extends XmppAccountJsonApiHandler.XmppAccountJsonApiHandlerAdapter {
        @Override
        public void onAccountStateEvent(int apiHandle, Xmpp.XmppAccountJsonApiEvents.XmppAccountStateEvent event) {
            Log.d("RegistrationManager", "xmpp onAccountStateEvent " + apiHandle);
            // Each account matched in the loop is removed from this list, so what remains
            // afterwards was not in the report.
            List<Account> accounts = mAccountsCtrl.getEnabledPushAccounts(EAccountType.Xmpp);
            List<Xmpp.XmppAccountJsonApiEvents.XmppAccountStateEvent.XmppAccountState> accountStateList = event.getXmppAccountStateList();
            for (final Xmpp.XmppAccountJsonApiEvents.XmppAccountStateEvent.XmppAccountState accState : accountStateList) {
                int state = accState.getAccountStatus();
                XmppAccount account = getXmppAccountFromHandle(accState.getAccount());
                if (account == null) {
                    for (Account acc : accounts) {
                        Log.d("RegistrationManager", "Could not find xmpp account in the list, searching the saved handles");
                        int savedHandle = acc.getInt(EAccountSetting.XmppPushAccountHandle);
                        Log.d("RegistrationManager", "Saved handle = " + savedHandle + " account state handle = " + accState.getAccount());
                        // -1 marks an account with no saved agent handle, so it never matches a
                        // report.
                        if (savedHandle != -1 && savedHandle == accState.getAccount()) {
                            Log.d("RegistrationManager", "Found the account matching the handle from the account cb, re-creating xmpp account");
                            XmppAccount xmppPushAccount = XmppAccountJsonApiProxy.create(getXmppProxySdk(), accState.getAccountSettings(), accState.getAccount());
                            xmppAccounts.put(acc, xmppPushAccount);
                            account = xmppPushAccount;
                            break;
                        }
                    }
                    // Reported accounts that match no enabled push account are skipped.
                    if (account == null) {
                        continue;
                    }
                }
                final XmppAccount xmppAccount = account;
                final Account accWrapper = getAccount(xmppAccount);
                accounts.remove(accWrapper);
                Log.d("RegistrationManager", "xmpp onAccountStateEvent xmpp account state = " + state);
                // States 5 and 3 log the account in on the agent and report TryingToRegister with
                // status 4; other states are mapped and reported from work scheduled with
                // ThreadExecutors.
                if (state == 5 || state == 3) {
                    loginXmpp(accWrapper, xmppAccount);
                    notifyObserver(observer -> observer.onAccountStatusChanged(accWrapper, null, EAccountStatus.TryingToRegister, 4, 0, ""));
                } else {
                    final EAccountStatus status = TypeMapping.mapAccountStatus(state, -1);
                    Log.d("RegistrationManager", "xmpp onAccountStateEvent new state = " + status.toString());
                    final int finalState = state;
                    ThreadExecutors.scheduleLightWork(() -> {
                        // Registered runs registerXmppHandlers before notifying; trying and
                        // outbound-only states are passed on as they are; any other status goes
                        // through fireOnDisconnect as a remote error.
                        if (status == EAccountStatus.Registered) {
                            registerXmppHandlers(accWrapper.getStr(EAccountSetting.Nickname), xmppAccount);
                            notifyObserver(observer -> observer.onAccountStatusChanged(accWrapper, null, status, finalState, 0, ""));
                        } else if (status == EAccountStatus.TryingToRegister || status == EAccountStatus.RegisteredOutboundOnly) {
                            notifyObserver(observer -> observer.onAccountStatusChanged(accWrapper, null, status, finalState, 0, ""));
                        } else {
                            fireOnDisconnect(xmppAccount, accWrapper.getStr(EAccountSetting.Nickname), 0, status, "Remote error");
                        }
                    });
                }
            }
            // Example: two enabled push accounts and a report naming one handle leave the other
            // here; its saved handle is reset to -1 so createXmppPushAccount makes a new agent
            // account.
            if (!accounts.isEmpty()) {
                for (Account acc2 : accounts) {
                    Log.d("RegistrationManager", "Logging in account that could not be found in the account state cb");
                    acc2.set(EAccountSetting.XmppPushAccountHandle, -1);
                    XmppAccount accToLogin = createXmppPushAccount(acc2);
                    loginXmpp(acc2, accToLogin);
                }
            }
        }
    }

    /**
     * Records every connector status, then acts on Connected and on the disconnect and failure
     * statuses, using which of the two requested services the event lists.
     */
    private final class CloudConnectorStatusHandler extends CloudConnectorHandler.CloudConnectorHandlerAdapter {
        @Override
        @SuppressLint({"MissingPermission"})
        public void onServiceConnectionStatusChanged(CpCloudConnectorApi cloudConnector, CloudConnector.OnServiceConnectionStatusChanged evt) {
            CloudConnector.ServiceConnectionStatus status = evt.getServiceConnectionStatusEvent().getConnectionStatus();
            mServicesConnectionStatus = status;
            Log.d("RegistrationManager", "onServiceConnectionStatusChanged Status = " + status.toString());
            // Each flag is set when its service name is non-empty and matches a service
            // description in this event.
            boolean isXmppProxyServiceFound = false;
            boolean isXmppPushNotificationServiceFound = false;
            for (CloudConnector.ServiceDescription serviceDescription : evt.getServiceConnectionStatusEvent().getServiceDescriptions()) {
                Log.d("RegistrationManager", "service desc = " + serviceDescription.getService());
                if (!TextUtils.isEmpty(mXmppAgentServiceId) && mXmppAgentServiceId.equals(serviceDescription.getService())) {
                    isXmppProxyServiceFound = true;
                }
                if (!TextUtils.isEmpty(mPushNotificationServiceId) && mPushNotificationServiceId.equals(serviceDescription.getService())) {
                    isXmppPushNotificationServiceFound = true;
                }
            }
            if (status == CloudConnector.ServiceConnectionStatus.ServiceConnectionStatus_Connected) {
                // The token is kept from each Connected event, even when neither service is
                // listed.
                mToken = evt.getServiceConnectionStatusEvent().getAuthToken();
                String endpoint = mSettingsCtrl.getStr(ESetting.Region);
                List<XmppAccountJsonApiHandler> handlers;
                if (isXmppProxyServiceFound) {
                    // Each phone is fetched once and kept across reconnects.
                    if (mXmppProxyPhoneAndroid == null) {
                        mXmppProxyPhoneAndroid = mCloudConnectorApi.GetPhoneForService(mCloudConnectorHandle, endpoint, mXmppAgentServiceId);
                    }
                    if (mXmppProxyPhoneAndroid == null) {
                        Log.e("RegistrationManager", "Unable to retrieve phone for service - " + mXmppAgentServiceId);
                    } else {
                        handlers = XmppAccount.getXmppAccountJsonApiHandlers(mXmppProxyPhoneAndroid);
                        // The JSON handler is added only when the phone does not already hold it,
                        // so repeated Connected events do not deliver each state report twice.
                        if (handlers == null || !handlers.contains(mXmppAccountJsonApiHandler)) {
                            XmppAccount.addXmppAccountJsonApiHandler(mXmppProxyPhoneAndroid, mXmppAccountJsonApiHandler);
                        }
                        // A state request is sent only when some push XMPP account is enabled; the
                        // reply reaches XmppPushAccountsStateHandler, which logs those accounts
                        // in.
                        if (!mAccountsCtrl.getEnabledPushAccounts(EAccountType.Xmpp).isEmpty()) {
                            Log.d("RegistrationManager", "Requesting all accounts state");
                            XmppAccountJsonApiProxy.requestStateAllAccounts(mXmppProxyPhoneAndroid.handle());
                        }
                    }
                }
                if (isXmppPushNotificationServiceFound) {
                    if (mPushNotificationPhoneAndroid == null) {
                        mPushNotificationPhoneAndroid = mCloudConnectorApi.GetPhoneForService(mCloudConnectorHandle, endpoint, mPushNotificationServiceId);
                    }
                    if (mPushNotificationPhoneAndroid == null) {
                        Log.e("RegistrationManager", "Unable to retrieve phone for service - " + mPushNotificationServiceId);
                    }
                    // The device is created and registered once per endpoint handle, on the push
                    // phone or the main SDK when that phone is missing; a registration failure
                    // resets the handle so the next Connected event retries.
                    if (mEndpointHandle == -1) {
                        XmppPushNotificationApi api = XmppPushNotificationApi.get(getPushNotificationSdk());
                        mEndpointHandle = api.CreateDevice();
                        Log.d("RegistrationManager", "Endpoint handle = " + mEndpointHandle);
                        String registrationId = mSettingsCtrl.getStr(ESetting.GcmRegistrationId);
                        Log.d("RegistrationManager", "Registering with push token");
                        api.addHandler(mPushNotificationHandler);
                        // Registers with the registration id from settings; the result arrives at
                        // PushRegistrationHandler.
                        api.RegisterDevice(mEndpointHandle, 20, registrationId, "");
                    }
                }
            } else if (status == CloudConnector.ServiceConnectionStatus.ServiceConnectionStatus_Disconnected || status == CloudConnector.ServiceConnectionStatus.ServiceConnectionStatus_AuthFailure || status == CloudConnector.ServiceConnectionStatus.ServiceConnectionStatus_ConnFailure) {
                // Each enabled push XMPP account is reported as RegistrationFailed with SDK status
                // 2 and a cloud failure text, only while cloud services are enabled and the event
                // lists the agent service.
                if (!mDisableCloudServices && isXmppProxyServiceFound) {
                    for (final Account xmppAcc : mAccountsCtrl.getEnabledPushAccounts(EAccountType.Xmpp)) {
                        Log.d("RegistrationManager", "Xmpp proxy account login failure");
                        notifyObserver(observer -> observer.onAccountStatusChanged(xmppAcc, null, EAccountStatus.RegistrationFailed, 2, 0, getContext().getString(R.string.tXmppPushCloudFailure)));
                    }
                }
            }
        }
    }

    /** Status events of XMPP accounts logged in directly. */
    private final class XmppStatusHandler extends XmppAccountHandler.XmppAccountHandlerAdapter {
        @Override
        public void onAccountStatusChangedEvent(XmppAccount xmppAccount, Xmpp.XmppAccountEvents.XmppAccountStatusChangedEvent event) {
            // Accounts are matched by SDK handle; an unmatched event is logged and dropped.
            Account account = getAccount(xmppAccount);
            if (account == null) {
                Log.e(TAG, "XMPP status for unknown account " + xmppAccount.handle().get());
                return;
            }
            // Mapped with reason 0; Registered runs registerXmppHandlers before observers hear of
            // it, and the SDK's error code and text pass through unchanged.
            EAccountStatus status = TypeMapping.mapAccountStatus(event.getAccountStatus(), 0);
            if (status == EAccountStatus.Registered) {
                registerXmppHandlers(account.getStr(EAccountSetting.Nickname), xmppAccount);
            }
            notifyObserver(o -> o.onAccountStatusChanged(account, null, status, event.getAccountStatus(), event.getErrorStatusCode(), event.getErrorText()));
        }
    }

    /** Result of registering this device with the XMPP push service. */
    private final class PushRegistrationHandler implements XmppPushNotificationHandler {
        @Override
        public void onPushRegistrationSuccess(XmppPushNotificationApi api, int device, String endpointId) {
            Log.d(TAG, "Push device " + device + " registered as " + endpointId);
        }

        @Override
        public void onPushRegistrationFailure(XmppPushNotificationApi api, int device, String error) {
            Log.e(TAG, "Push device " + device + " not registered: " + error);
            // Resetting the handle lets the next Connected event create and register the device
            // again.
            mEndpointHandle = -1;
        }
    }

    @Override
    public void attachObserver(IRegistrationManagerObserver observer) {
        mObservers.attachObserver(observer);
    }

    @Override
    public void detachObserver(IRegistrationManagerObserver observer) {
        mObservers.detachObserver(observer);
    }

    @Override
    public void notifyObserver(INotificationAction<IRegistrationManagerObserver> notification) {
        mObservers.notifyObserver(notification);
    }
}
