package com.lanvino.common.sdkwrapper;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.ThreadExecutors;
import com.counterpath.sdk.XmppAccount;
import com.counterpath.sdk.XmppAccountJsonApiProxy;
import com.counterpath.sdk.handler.XmppAccountJsonApiHandler;
import com.counterpath.sdk.pb.Xmpp;

import java.util.List;

/**
 * Handles the proxy's report of all XMPP push account states. It matches each state to an account,
 * then logs in fresh any enabled push account that the report did not mention.
 */
class RegistrationManager$3 extends XmppAccountJsonApiHandler.XmppAccountJsonApiHandlerAdapter {
    final /* synthetic */ RegistrationManager this$0;

    RegistrationManager$3(RegistrationManager this$0) {
        this.this$0 = this$0;
    }

    @Override
    public void onAccountStateEvent(int apiHandle, Xmpp.XmppAccountJsonApiEvents.XmppAccountStateEvent event) {
        Log.d("RegistrationManager", "xmpp onAccountStateEvent " + apiHandle);
        // Accounts matched below are removed from this list. Whatever is left at the end had no
        // state in the report.
        List<Account> accounts = this.this$0.mAccountsCtrl.getEnabledPushAccounts(EAccountType.Xmpp);
        List<Xmpp.XmppAccountJsonApiEvents.XmppAccountStateEvent.XmppAccountState> accountStateList = event.getXmppAccountStateList();
        for (final Xmpp.XmppAccountJsonApiEvents.XmppAccountStateEvent.XmppAccountState accState : accountStateList) {
            int state = accState.getAccountStatus();
            // If the handle is not known locally, it is matched against each account's saved push
            // handle, with -1 meaning none. On a match the proxy account is re-created with that
            // same handle and mapped to the account. States with no match are skipped.
            XmppAccount account = this.this$0.getXmppAccountFromHandle(accState.getAccount());
            if (account == null) {
                for (Account acc : accounts) {
                    Log.d("RegistrationManager", "Could not find xmpp account in the list, searching the saved handles");
                    int savedHandle = acc.getInt(EAccountSetting.XmppPushAccountHandle);
                    Log.d("RegistrationManager", "Saved handle = " + savedHandle + " account state handle = " + accState.getAccount());
                    if (savedHandle != -1 && savedHandle == accState.getAccount()) {
                        Log.d("RegistrationManager", "Found the account matching the handle from the account cb, re-creating xmpp account");
                        XmppAccount xmppPushAccount = XmppAccountJsonApiProxy.create(this.this$0.getXmppProxySdk(), accState.getAccountSettings(), accState.getAccount());
                        this.this$0.xmppAccounts.put(acc, xmppPushAccount);
                        account = xmppPushAccount;
                        break;
                    }
                }
                if (account == null) {
                    continue;
                }
            }
            final XmppAccount xmppAccount = account;
            final Account accWrapper = this.this$0.getAccount(xmppAccount);
            accounts.remove(accWrapper);
            Log.d("RegistrationManager", "xmpp onAccountStateEvent xmpp account state = " + state);
            // States 5 and 3 trigger a new login, reported right away as TryingToRegister with
            // status 4.
            if (state == 5 || state == 3) {
                this.this$0.loginXmpp(accWrapper, xmppAccount);
                this.this$0.notifyObserver(observer -> observer.onAccountStatusChanged(accWrapper, null, EAccountStatus.TryingToRegister, 4, 0, ""));
            } else {
                final EAccountStatus status = TypeMapping.mapAccountStatus(state, -1);
                Log.d("RegistrationManager", "xmpp onAccountStateEvent new state = " + status.toString());
                final int finalState = state;
                // Observer updates run on the light-work executor. Registered sets up the XMPP
                // handlers before notifying, and any status other than registered or trying is
                // reported as a disconnect.
                ThreadExecutors.scheduleLightWork(() -> {
                    if (status == EAccountStatus.Registered) {
                        this.this$0.registerXmppHandlers(accWrapper.getStr(EAccountSetting.Nickname), xmppAccount);
                        this.this$0.notifyObserver(observer -> observer.onAccountStatusChanged(accWrapper, null, status, finalState, 0, ""));
                    } else if (status == EAccountStatus.TryingToRegister || status == EAccountStatus.RegisteredOutboundOnly) {
                        this.this$0.notifyObserver(observer -> observer.onAccountStatusChanged(accWrapper, null, status, finalState, 0, ""));
                    } else {
                        this.this$0.fireOnDisconnect(xmppAccount, accWrapper.getStr(EAccountSetting.Nickname), 0, status, "Remote error");
                    }
                });
            }
        }
        // Leftover accounts get their saved handle cleared to -1 before a new proxy account is
        // created and logged in.
        if (!accounts.isEmpty()) {
            for (Account acc2 : accounts) {
                Log.d("RegistrationManager", "Logging in account that could not be found in the account state cb");
                acc2.set(EAccountSetting.XmppPushAccountHandle, -1);
                XmppAccount accToLogin = this.this$0.createXmppPushAccount(acc2);
                this.this$0.loginXmpp(acc2, accToLogin);
            }
        }
    }
}
