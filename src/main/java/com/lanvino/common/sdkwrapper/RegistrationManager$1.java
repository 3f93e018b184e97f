package com.lanvino.common.sdkwrapper;

import android.content.Context;
import android.os.ConditionVariable;
import android.os.Message;
import android.text.TextUtils;

import com.lanvino.common.R;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EDtmfType;
import com.lanvino.common.controller.settings.branding.EIpVersionType;
import com.lanvino.common.controller.settings.branding.ESipTransportType;
import com.lanvino.common.network.INetworkObserver;
import com.lanvino.common.util.BriaSipError;
import com.lanvino.common.util.Log;
import com.counterpath.sdk.SipAccount;
import com.counterpath.sdk.SipAccountApi;
import com.counterpath.sdk.SipConversationApi;
import com.counterpath.sdk.handler.SipAccountHandler;
import com.counterpath.sdk.pb.Account;
import com.counterpath.sdk.pb.Conversation;

/**
 * Receives SIP account status events from the SDK. It maps them to EAccountStatus and a
 * user-facing message, notifies observers, and then does the per-status follow-up (MWI, NAT, DTMF,
 * pending re-login, unregister waiters).
 */
class RegistrationManager$1 extends SipAccountHandler.SipAccountHandlerAdapter {
    final /* synthetic */ RegistrationManager this$0;

    RegistrationManager$1(RegistrationManager this$0) {
        this.this$0 = this$0;
    }

    @Override
    public void onSipAccountStatusChangedEvent(final SipAccount account, final Account.AccountEvents.AccountStatusChangedEvent event) {
        Log.d("RegistrationManager", "onSipAccountStatusChangedEvent account id = " + account.handle() + " status = " + event.getAccountStatus() + " reason = " + event.getAccountReason() + " transport = " + event.getTransportType());
        // Stretto tunnel accounts are handled only by onStrettoTunnelAccountStatusChanged. Both
        // branches return, so none of the steps below ever run for them.
        if (this.this$0.isStrettoTunnelEnabledForSipAccount(account)) {
            com.lanvino.common.controller.accounts.Account acc = (com.lanvino.common.controller.accounts.Account) this.this$0.strettoAccounts.get(account);
            // The event is dropped if the account is not mapped, or if the handle stored for the
            // tunnel session is not this SDK account's handle. That second check stops a stale SDK
            // account from driving the status.
            if (acc == null || acc.getSdkHandleForSessionId(account.getSettings().getTunnelConfig().getStrettoTunnelSessionID()) != account.handle() || !this.this$0.onStrettoTunnelAccountStatusChanged(account, acc, event)) {
                Log.d("RegistrationManager", "onSipAccountStatusChangedEvent not handled for stretto account");
                return;
            }
            return;
        }
        // An SDK account with no matching app account is torn down. The handler is detached first,
        // then the account is disabled and removed, so the teardown raises no further events here.
        final com.lanvino.common.controller.accounts.Account account2 = this.this$0.getAccount(account);
        if (account2 == null) {
            Log.e("RegistrationManager", "onSipAccountStatusChangedEvent: Error  account id = " + account.handle() + " not found ");
            Log.d("RegistrationManager", "Remove Handler");
            account.removeHandler(this.this$0.handler);
            Log.d("RegistrationManager", "Disabling unmanaged SDK acc - " + account.handle());
            account.disable();
            SipAccountApi.get(this.this$0.getSdk()).removeAccount(account);
            return;
        }
        boolean forceOutboundOnlyIfAllowIncomingOff;
        final EAccountStatus newStatus;
        String statusMessage;
        String nickname = account2.getStr(EAccountSetting.Nickname);
        account2.setActualTransportType(event.getTransportType());
        INetworkObserver.ENetworkType type = this.this$0.mNetworkModule.getConnectionType();
        boolean allow3gCallSetting = this.this$0.mSettingsCtrl.getBool(ESetting.Allow3gCall);
        boolean allow3gCallAcc = account2.getAllow3gCallAcc(this.this$0.getContext());
        // Registration is treated as not allowed when there is no network at all. It is also not
        // allowed on mobile data when either the global or the per-account 3G call setting is off.
        if (type == INetworkObserver.ENetworkType.MOBILE && (!allow3gCallSetting || !allow3gCallAcc)) {
            forceOutboundOnlyIfAllowIncomingOff = true;
        } else if (type == INetworkObserver.ENetworkType.NONE) {
            forceOutboundOnlyIfAllowIncomingOff = true;
        } else {
            forceOutboundOnlyIfAllowIncomingOff = false;
        }
        // On statuses 2 and 3 the MWI handler for this account is dropped before anything else.
        if (event.getAccountStatus() == 3 || event.getAccountStatus() == 2) {
            ((SipStackManager) this.this$0.mStackManagerRef.get()).getMwiManager().removeHandler(account);
        }
        // Status 1 is downgraded to outbound-only when the account does not accept incoming calls.
        if (event.getAccountStatus() == 1 && !account2.getBool(EAccountSetting.AllowIncomingCalls)) {
            newStatus = EAccountStatus.RegisteredOutboundOnly;
        } else if ((event.getAccountStatus() != 5 && event.getAccountStatus() != 3) || !forceOutboundOnlyIfAllowIncomingOff) {
            newStatus = TypeMapping.mapAccountStatus(event.getAccountStatus(), event.getAccountReason());
        } else if (type == INetworkObserver.ENetworkType.NONE) {
            event.setAccountReason(1);
            newStatus = EAccountStatus.RegistrationFailed;
        } else {
            event.setAccountReason(2);
            newStatus = EAccountStatus.RegistrationFailed;
        }
        Log.d("RegistrationManager", "onSipAccountStatusChangedEvent account = " + nickname + " status = " + (newStatus == null ? "null" : newStatus.name()));
        // If a failed registration has a new source address, it is stored and the account is
        // logged out. The account is then queued so the unregister event (case 2/3 below) logs it
        // in again. The contains check keeps it queued only once, and tunnel accounts are never
        // queued.
        if (newStatus == EAccountStatus.RegistrationFailed) {
            String newSrc = this.this$0.getSourceAddress(account2);
            if (!newSrc.equals(account2.getSourceAddress())) {
                account2.setSourceAddress(newSrc);
                this.this$0.logoutAccount(nickname);
                if (!this.this$0.pendingRegistrations.contains(account) && !this.this$0.isStrettoTunnelEnabledForSipAccount(account)) {
                    this.this$0.pendingRegistrations.add(account);
                }
            }
        }
        boolean brandedSipErrors = this.this$0.mSettingsCtrl.getBool(ESetting.FeatureBrandedSipErrors);
        String msg = event.getSignalingResponseText();
        int code = event.getSignalingStatusCode();
        // With branded errors on, a 408 with no response text gets fixed text, so BriaSipError has
        // something to build a user message from.
        if (code == 408 && TextUtils.isEmpty(msg) && brandedSipErrors) {
            msg = "REQUEST_TIMEOUT";
        }
        String userMsg = "";
        // Only codes 0–999 go through BriaSipError. The raw text gets the code appended, e.g.
        // "Forbidden ( 403 )". A non-empty user message replaces it.
        if (code >= 0 && code < 1000) {
            userMsg = new BriaSipError(code, msg).getUserMsg(this.this$0.getContext(), brandedSipErrors);
            msg = msg + " ( " + code + " )";
        }
        if (!userMsg.isEmpty()) {
            msg = userMsg;
        }
        // Network-reason messages override the SIP text. A 200 is turned into 503 here, because a
        // 200 code otherwise nulls the status message below and the network message would be lost.
        if (event.getAccountReason() == 2) {
            if (this.this$0.mSettingsCtrl.getBool(ESetting.FeatureGenband) && this.this$0.mAccountsCtrl.isPrimaryAccount(account2)) {
                Context context = this.this$0.getContext();
                String string = context == null ? "" : this.this$0.getContext().getString(R.string.tCellDataConnectionIsNotEnabledGenband);
                msg = string;
            } else {
                Context context = this.this$0.getContext();
                String string = context == null ? "" : this.this$0.getContext().getString(R.string.tCellDataConnectionIsNotEnabled);
                msg = string;
            }
            if (code == 200) {
                code = 503;
            }
        } else if (event.getAccountReason() == 1) {
            Context context = this.this$0.getContext();
            String string = context == null ? "" : this.this$0.getContext().getString(R.string.tNoDataNetworkAvailable);
            msg = string;
            if (code == 200) {
                code = 503;
            }
        }
        // The certificate details are attached only for status 2 on TLS with certificate checking,
        // when the code, after the rewrite above, is 503.
        if (event.getAccountStatus() == 2 && account2.getEnum(EAccountSetting.SipTransport, ESipTransportType.class) == ESipTransportType.TLS && code == 503 && account2.getBool(EAccountSetting.VerifyTlsCert)) {
            Log.i("RegistrationManager", "Cert info = " + this.this$0.getSdk().getCertificateDetails());
            newStatus.setTag(this.this$0.getSdk().getCertificateDetails());
        }
        // The raw SDK status is recorded per handle before observers are told.
        this.this$0.sdkAccountStatus.put(account.handle(), event.getAccountStatus());
        if (code == 200) {
            statusMessage = null;
        } else {
            statusMessage = msg;
        }
        // Observers get the original signaling code, not the rewritten one. The rewritten code
        // only decides whether the message is null.
        this.this$0.notifyObserver(observer -> observer.onAccountStatusChanged(account2, account, newStatus, event.getAccountStatus(), event.getSignalingStatusCode(), statusMessage));
        switch (event.getAccountStatus()) {
            case 1:
                if (this.this$0.isStrettoTunnelEnabledForSipAccount(account)) {
                    Log.i("RegistrationManager", "MWI subscription disabled for stretto tunnel account");
                } else {
                    String vmNumber = account2.getStr(EAccountSetting.VMNumber);
                    // MWI is only handled when a voicemail number is set. The handler message is 1
                    // if subscription is on and 2 if not, with the SDK account as the payload.
                    if (!TextUtils.isEmpty(vmNumber)) {
                        Log.i("RegistrationManager", "Subscribing for MWI");
                        Message msg2;
                        if (account2.getBool(EAccountSetting.MwiSubscription)) {
                            msg2 = this.this$0.mMwiHandler.obtainMessage(1, 0, 0, account);
                            this.this$0.mMwiHandler.sendMessage(msg2);
                        } else {
                            msg2 = this.this$0.mMwiHandler.obtainMessage(2, 0, 0, account);
                            this.this$0.mMwiHandler.sendMessage(msg2);
                        }
                    } else {
                        Log.i("RegistrationManager", "MWI subscription disabled");
                    }
                }
                // NAT traversal is turned off for IPv6. In the auto modes that applies only when
                // the event reports IP version 1 in use; with forced IPv6 it always applies. The
                // settings come from the current network type and VPN state.
                if (type != INetworkObserver.ENetworkType.NONE) {
                    boolean switchOffNatTraversal = false;
                    EIpVersionType ipVersionType = (EIpVersionType) account2.getEnum(type == INetworkObserver.ENetworkType.WIFI ? EAccountSetting.IpVersionTypeWifi : EAccountSetting.IpVersionTypeMobile, EIpVersionType.class);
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
                        Conversation.ConversationSettings conversationSettings = TypeMapping.mapConversationSettings(account2, this.this$0.mSettingsCtrl, type == INetworkObserver.ENetworkType.WIFI, this.this$0.isVpnActive(account2));
                        conversationSettings.setNatTraversalMode(0);
                        conversationSettings.setNatTraversalServerSource(0);
                        SipConversationApi.get(account).setDefaultSettings(conversationSettings);
                    } else {
                        Log.i("RegistrationManager", "No changes to conversation settings");
                    }
                }
                // The DTMF mode is reset before the account's type is applied, so modes set on an
                // earlier registration do not linger. Unknown types fall back to the INBAND
                // setting.
                SipConversationApi.get(account).resetDtmfMode();
                EDtmfType dtmfType = (EDtmfType) account2.getEnum(EAccountSetting.DtmfType, EDtmfType.class);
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
                // This wakes a thread waiting for this account to unregister; the waiters are
                // keyed by nickname. The entry is removed after open(), so a later unregister does
                // not find an already-open variable.
                ConditionVariable condition = (ConditionVariable) this.this$0.mUnregisterSyncVariables.get(account2.getStr(EAccountSetting.Nickname));
                if (condition != null) {
                    Log.d("RegistrationManager", "Clearing condition for account " + account.handle());
                    condition.open();
                    this.this$0.mUnregisterSyncVariables.remove(account2.getStr(EAccountSetting.Nickname));
                }
                // A queued account is logged in again once its unregister completes. Otherwise a
                // disabled account loses the handler, and no more events for it reach this class.
                if (this.this$0.pendingRegistrations.remove(account) && !this.this$0.isStrettoTunnelEnabledForSipAccount(account)) {
                    Log.d("RegistrationManager", "Starting pending registration for account " + account2.getStr(EAccountSetting.Nickname));
                    this.this$0.loginAccount(account2);
                    break;
                } else if (account2.getAccountStatus() == EAccountStatus.Disabled) {
                    Log.d("RegistrationManager", "Remove Handler");
                    account.removeHandler(this.this$0.handler);
                    break;
                }
                break;
            default:
                break;
        }
        // The raw SDK status is stored last, after all handling above.
        account2.setLastSdkAccountStatus(event.getAccountStatus());
    }

    @Override
    public void onAccountAdornmentEvent(SipAccount account, Account.AccountEvents.AccountAdornmentEvent event) {
    }
}
