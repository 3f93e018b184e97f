package com.lanvino.common.sdkwrapper;

import android.content.Context;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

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
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SyncObservableDelegate;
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
 * its observers. SIP events go through {@code RegistrationManager$1}, the cloud XMPP agent's
 * account report through {@code $3}, and the cloud connector's status through {@code $7}.
 */
public class RegistrationManager implements IObservable<IRegistrationManagerObserver> {
    private static final String TAG = "RegistrationManager";
    /** Names of the cloud connector's services. */
    static final String XMPP_AGENT_SERVICE = "xmppagent";
    static final String PUSH_NOTIFICATION_SERVICE = "pushnotification";

    private final Context mContext;
    private final SipPhoneAndroid mSdk;
    private final SyncObservableDelegate<IRegistrationManagerObserver> mObservers = new SyncObservableDelegate<>();

    final WeakReference<SipStackManager> mStackManagerRef;
    final IAccountsCtrlActions mAccountsCtrl;
    final ISettingsCtrlActions mSettingsCtrl;
    final NetworkModule mNetworkModule;

    final SipAccountHandler handler = new RegistrationManager$1(this);
    final XmppAccountJsonApiHandler mXmppAccountJsonApiHandler = new RegistrationManager$3(this);
    final CloudConnectorHandler mCloudConnectorHandler = new RegistrationManager$7(this);
    final XmppPushNotificationHandler mPushNotificationHandler = new PushRegistrationHandler();
    private final XmppAccountHandler mXmppAccountHandler = new XmppStatusHandler();

    final Map<Account, SipAccount> sipAccounts = new ConcurrentHashMap<>();
    final Map<SipAccount, Account> strettoAccounts = new ConcurrentHashMap<>();
    final Map<Account, XmppAccount> xmppAccounts = new ConcurrentHashMap<>();
    final List<SipAccount> pendingRegistrations = new CopyOnWriteArrayList<>();
    final Map<Integer, Integer> sdkAccountStatus = new ConcurrentHashMap<>();
    final Map<String, ConditionVariable> mUnregisterSyncVariables = new ConcurrentHashMap<>();
    final Handler mMwiHandler;

    CloudConnector.ServiceConnectionStatus mServicesConnectionStatus = CloudConnector.ServiceConnectionStatus.ServiceConnectionStatus_Disconnected;
    String mXmppAgentServiceId;
    String mPushNotificationServiceId;
    String mToken;
    SipPhoneAndroid mXmppProxyPhoneAndroid;
    SipPhoneAndroid mPushNotificationPhoneAndroid;
    final CpCloudConnectorApi mCloudConnectorApi;
    int mCloudConnectorHandle = -1;
    int mEndpointHandle = -1;
    boolean mDisableCloudServices;
    private boolean mIsDeregistered;

    RegistrationManager(Context context, SipPhoneAndroid sdk, SipStackManager stackManager, IController controller) {
        mContext = context;
        mSdk = sdk;
        mStackManagerRef = new WeakReference<>(stackManager);
        mAccountsCtrl = (IAccountsCtrlActions) controller.getAccountsCtrl().getEvents();
        mSettingsCtrl = controller.getSettingsCtrl().getEvents();
        mNetworkModule = BriaGraph.INSTANCE.getNetworkModule();
        mMwiHandler = new Handler(Looper.getMainLooper(), this::handleMwiMessage);
        mCloudConnectorApi = CpCloudConnectorApi.get(sdk);
        mXmppAgentServiceId = XMPP_AGENT_SERVICE;
        mPushNotificationServiceId = PUSH_NOTIFICATION_SERVICE;
        readCloudServicesSetting();
    }

    /** The cloud services (XMPP agent, push notifications) sit behind the push server, which settings may name later (provisioning). */
    private void readCloudServicesSetting() {
        mDisableCloudServices = !mSettingsCtrl.getBool(ESetting.FeaturePush) || TextUtils.isEmpty(mSettingsCtrl.getStr(ESetting.PushServerUrl));
    }

    /** Logs in to the cloud services that XMPP push accounts use, again when the last login failed or was lost. */
    void connectCloudServices() {
        readCloudServicesSetting();
        if (mDisableCloudServices || mServicesConnectionStatus == CloudConnector.ServiceConnectionStatus.ServiceConnectionStatus_Connected) {
            return;
        }
        if (mCloudConnectorHandle == -1) {
            mCloudConnectorApi.addHandler(mCloudConnectorHandler);
            mCloudConnectorHandle = mCloudConnectorApi.CreateCloudConnector();
        }
        mCloudConnectorApi.SetConnectionSettings(mCloudConnectorHandle, mSettingsCtrl.getStr(ESetting.PushServerUrl),
                mSettingsCtrl.getStr(ESetting.PushServerKey), mSettingsCtrl.getStr(ESetting.PushServerSecret));
        String region = mSettingsCtrl.getStr(ESetting.Region);
        mCloudConnectorApi.AddService(mCloudConnectorHandle, region, mXmppAgentServiceId);
        mCloudConnectorApi.AddService(mCloudConnectorHandle, region, mPushNotificationServiceId);
        mCloudConnectorApi.Connect(mCloudConnectorHandle);
    }

    void stop() {
        logoutAllActive();
        if (mCloudConnectorHandle != -1) {
            mCloudConnectorApi.Disconnect(mCloudConnectorHandle);
            mCloudConnectorApi.removeHandler(mCloudConnectorHandler);
        }
    }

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

    SipPhoneAndroid getPushNotificationSdk() {
        return mPushNotificationPhoneAndroid != null ? mPushNotificationPhoneAndroid : mSdk;
    }

    public Account getAccount(SipAccount sipAccount) {
        for (Map.Entry<Account, SipAccount> e : sipAccounts.entrySet()) {
            if (e.getValue().handle() == sipAccount.handle()) {
                return e.getKey();
            }
        }
        return strettoAccounts.get(sipAccount);
    }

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

    public Account getAccountFromStrettoMap(Account account) {
        return strettoAccounts.containsValue(account) ? account : null;
    }

    /** A tunnel account's status goes to the observers as it is; true when it was handled. */
    boolean onStrettoTunnelAccountStatusChanged(SipAccount sipAccount, Account account,
                                                com.counterpath.sdk.pb.Account.AccountEvents.AccountStatusChangedEvent event) {
        EAccountStatus status = TypeMapping.mapAccountStatus(event.getAccountStatus(), event.getAccountReason());
        sdkAccountStatus.put(sipAccount.handle(), event.getAccountStatus());
        notifyObserver(o -> o.onAccountStatusChanged(account, sipAccount, status, event.getAccountStatus(), event.getSignalingStatusCode(),
                event.getSignalingStatusCode() == 200 ? null : event.getSignalingResponseText()));
        return true;
    }

    /** 1 when the account is enabled in the SDK for push; the last SDK status otherwise, -1 if none. */
    public int getAccountStatusFromSipMap(Account account) {
        SipAccount sipAccount = sipAccounts.get(account);
        if (sipAccount == null) {
            return -1;
        }
        Integer status = sdkAccountStatus.get(sipAccount.handle());
        return status == null ? -1 : status;
    }

    /** The local address the account registers from; "" without network. */
    String getSourceAddress(Account account) {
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
            Log.w(TAG, "getSourceAddress", e);
        }
        return "";
    }

    boolean isVpnActive(Account account) {
        // Active when the VPN interface is up with an IPv4 or IPv6 address.
        com.lanvino.common.network.NetworkData vpn = mNetworkModule.getVpnNetworkInterface(true);
        return vpn != null && (!TextUtils.isEmpty(vpn.getIp()) || !TextUtils.isEmpty(vpn.getIpv6()));
    }

    /**
     * Returns 0 when the login went to the SDK; -3 without a data channel and -5 when cell data
     * may not be used for this account.
     */
    public int loginAccount(Account account) {
        INetworkObserver.ENetworkType type = mNetworkModule.getConnectionType();
        if (type == INetworkObserver.ENetworkType.NONE) {
            return -3;
        }
        if (account.getType() == EAccountType.Xmpp) {
            connectXmppAcc(account);
            return 0;
        }
        if (type == INetworkObserver.ENetworkType.MOBILE && !account.getAllow3gCallAcc(mContext)) {
            return -5;
        }
        SipAccount sipAccount = sipAccounts.get(account);
        if (sipAccount == null) {
            boolean vpn = isVpnActive(account);
            sipAccount = SipAccountApi.get(mSdk).newAccount(TypeMapping.mapAccountSettings(mContext, account, mSettingsCtrl, true, vpn, null, null, null));
            sipAccount.addHandler(handler);
            SipConversationApi.get(sipAccount).setDefaultSettings(TypeMapping.mapConversationSettings(account, mSettingsCtrl, true, vpn));
            sipAccount.configureTransportAccountSettings(TypeMapping.mapAccountSettings(mContext, account, mSettingsCtrl, true, vpn, null, null, null), 1);
            sipAccount.configureTransportAccountSettings(TypeMapping.mapAccountSettings(mContext, account, mSettingsCtrl, false, vpn, null, null, null), 2);
            sipAccount.applySettings();
            sipAccounts.put(account, sipAccount);
        } else {
            // RegistrationManager$1 takes the handler off the SDK account of a disabled account once it is unregistered
            sipAccount.removeHandler(handler);
            sipAccount.addHandler(handler);
        }
        account.setSourceAddress(getSourceAddress(account));
        mIsDeregistered = false;
        sipAccount.enable();
        return 0;
    }

    public void logoutAccount(String nickname) {
        for (Map.Entry<Account, SipAccount> e : sipAccounts.entrySet()) {
            if (TextUtils.equals(e.getKey().getStr(EAccountSetting.Nickname), nickname)) {
                SipStackManager stackManager = mStackManagerRef.get();
                if (stackManager != null) {
                    stackManager.getMwiManager().unsubscribe(e.getValue());
                }
                e.getValue().disable();
                return;
            }
        }
        disconnectXmppAcc(nickname);
    }

    public void loginAllActive() {
        // the enabled accounts (the accounts controller disables them all when unlicensed)
        for (Account account : mAccountsCtrl.getEnabledAccounts(EAccountType.Sip, EAccountType.Xmpp)) {
            loginAccount(account);
        }
    }

    public void logoutAllActive() {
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

    public void connectXmppAcc(Account account) {
        boolean push = account.getBool(EAccountSetting.UsePushNotifications);
        if (push) {
            connectCloudServices();
        }
        XmppAccount xmppAccount = xmppAccounts.get(account);
        if (xmppAccount == null) {
            if (push && !mDisableCloudServices) {
                if (getXmppProxySdk() == null) {
                    // the agent's state report ($3) logs the account in on the agent once the cloud is connected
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

    public void disconnectXmppAcc(String nickname) {
        for (Map.Entry<Account, XmppAccount> e : xmppAccounts.entrySet()) {
            if (TextUtils.equals(e.getKey().getStr(EAccountSetting.Nickname), nickname)) {
                e.getValue().disable();
                return;
            }
        }
    }

    public boolean isConnected(String nickname) {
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
        for (XmppAccount xmppAccount : xmppAccounts.values()) {
            xmppAccount.setNetworkRestriction(2, hibernate);
            if (force) {
                xmppAccount.ApplySettings();
            }
        }
    }

    XmppAccount createXmppPushAccount(Account account) {
        XmppAccount xmppAccount = XmppAccountJsonApiProxy.create(getXmppProxySdk() != null ? getXmppProxySdk() : mSdk,
                TypeMapping.mapXmppAccountSettings(account), account.getInt(EAccountSetting.XmppPushAccountHandle));
        account.set(EAccountSetting.XmppPushAccountHandle, xmppAccount.handle().get());
        xmppAccounts.put(account, xmppAccount);
        return xmppAccount;
    }

    void loginXmpp(Account account, XmppAccount xmppAccount) {
        xmppAccounts.put(account, xmppAccount);
        xmppAccount.removeHandler(mXmppAccountHandler);
        xmppAccount.addHandler(mXmppAccountHandler);
        mIsDeregistered = false;
        xmppAccount.enable();
    }

    /** The IM controllers attach their roster and vCard handlers when they see the account registered. */
    void registerXmppHandlers(String nickname, XmppAccount xmppAccount) {
        Log.d(TAG, "XMPP account " + nickname + " ready, handle " + xmppAccount.handle().get());
    }

    void fireOnDisconnect(XmppAccount xmppAccount, String nickname, int code, EAccountStatus status, String message) {
        Account account = getAccount(xmppAccount);
        if (account == null) {
            Log.e(TAG, "fireOnDisconnect: no account for " + nickname);
            return;
        }
        notifyObserver(o -> o.onAccountStatusChanged(account, null, status, 3, code, message));
    }

    /** Status events of XMPP accounts logged in directly. */
    private final class XmppStatusHandler extends XmppAccountHandler.XmppAccountHandlerAdapter {
        @Override
        public void onAccountStatusChangedEvent(XmppAccount xmppAccount, Xmpp.XmppAccountEvents.XmppAccountStatusChangedEvent event) {
            Account account = getAccount(xmppAccount);
            if (account == null) {
                Log.e(TAG, "XMPP status for unknown account " + xmppAccount.handle().get());
                return;
            }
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
