/*
 * Tracks message-waiting subscriptions per SIP account and turns incoming status events into
 * VoiceMail objects for attached IMwiObserver instances. subscribe creates and starts a
 * subscription and records it under the account handle; unsubscribe and the ended or terminated
 * events remove that entry. A single handler object is registered on each account's MWI API
 * through addHandler, so events from all those accounts arrive in the same callbacks, which map
 * them back to an Account through RegistrationManager.
 */
package com.lanvino.common.sdkwrapper;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.observers.IMwiObserver;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SyncObservableDelegate;
import com.counterpath.sdk.SipAccount;
import com.counterpath.sdk.SipMwiApi;
import com.counterpath.sdk.SipMwiSubscription;
import com.counterpath.sdk.handler.SipMessageWaitingIndicationHandler;
import com.counterpath.sdk.pb.Mwi;

import java.util.HashMap;

public class MwiManager implements IObservable<IMwiObserver>{
    private static final String LOG_TAG = "MwiManager";

    private SyncObservableDelegate<IMwiObserver> observers = new SyncObservableDelegate<IMwiObserver>();
    /**
     * Keyed by SipAccount.handle(); at most one subscription is remembered per account.
     */
    private HashMap<Integer, SipMwiSubscription> subscriptions = new HashMap<Integer, SipMwiSubscription>();
    private RegistrationManager registrationManager;

    public MwiManager(RegistrationManager aRegistrationManager) {
        registrationManager = aRegistrationManager;
    }

    public void start() {
    }

    public void stop() {
    }

    public void subscribe(SipAccount aAccount) {
        SipMwiApi api = SipMwiApi.get(aAccount);
        SipMwiSubscription subscription = api.createSubscription();
        subscription.start();
        // A second subscribe for the same account replaces the stored entry; the earlier
        // subscription is not ended by this method.
        subscriptions.put(aAccount.handle(), subscription);
    }

    public void unsubscribe(SipAccount aAccount) {
        // Does nothing for an account with no recorded subscription; otherwise it ends the
        // subscription and drops the entry.
        SipMwiSubscription subscription = subscriptions.get(aAccount.handle());
        if (subscription != null) {
            subscription.end();
            subscriptions.remove(aAccount.handle());
        }
    }

    public void addHandler(SipAccount aAccount) {
        SipMwiApi api = SipMwiApi.get(aAccount);
        api.addHandler(handler);
    }

    public void removeHandler(SipAccount aAccount) {
        SipMwiApi api = SipMwiApi.get(aAccount);
        api.removeHandler(handler);
    }

    /**
     * The same handler object is added for every account passed to addHandler; it reads the
     * account from the subscription's API rather than holding one.
     */
    private SipMessageWaitingIndicationHandler handler = new SipMessageWaitingIndicationHandler() {
        @Override
        public void onIncomingMWIStatusEvent(SipMwiSubscription aSubscription, Mwi.MwiEvents.IncomingMWIStatusEvent aEvent) {
            SipMwiApi api = aSubscription.getApi();
            Account currAccount = registrationManager.getAccount(api.getAccount());
            // Events for an account RegistrationManager does not return are dropped without
            // notifying observers.
            if (currAccount == null) {
                return;
            }
            final VoiceMail voiceMail = new VoiceMail();
            voiceMail.setAccountID(currAccount.getId());
            voiceMail.setAccountNickname(currAccount.getStr(EAccountSetting.Nickname));

            Log.d(LOG_TAG, "Received incoming mwi status event for " + currAccount.getStr(EAccountSetting.Nickname));

            // With items present, only the first type 0 item sets the counts; if no item has type
            // 0, the VoiceMail is sent with just the account fields set. With no items,
            // hasMessages is reported as Yes or No text and both counts are set to -1.
            if (aEvent.getItemsCount() != 0) {
                for (Mwi.MessageWaitingItem mwItem : aEvent.getItemsList()) {
                    // type 0 carries the voice message counts
                    if (mwItem.getType() == 0) {
                        voiceMail.setIsNumericValue(true);
                        voiceMail.setMwiWaitingMsg("");
                        voiceMail.setNewMessageCount(mwItem.getNewMessageCount());
                        voiceMail.setSavedMessageCount(mwItem.getOldMessageCount());
                        Log.d(LOG_TAG, "Mwi : " + mwItem.getNewMessageCount() + "/" + mwItem.getOldMessageCount());
                        break;
                    }
                }
            } else {
                voiceMail.setIsNumericValue(false);
                voiceMail.setMwiWaitingMsg(aEvent.getHasMessages() ? "Yes" : "No");
                voiceMail.setNewMessageCount(-1);
                voiceMail.setSavedMessageCount(-1);
                Log.d(LOG_TAG, "Mwi : " + voiceMail.getMwiWaitingMsg());
            }

            fireOnMwiChange(voiceMail);
        }

        @Override
        public void onMWISubscriptionEndedEvent(SipMwiSubscription aSubscription, Mwi.MwiEvents.MWISubscriptionEndedEvent aEvent) {
            SdkLog.logArgs(aEvent);
            Log.i(LOG_TAG, "Subscription has ended");
            SipMwiApi api = aSubscription.getApi();
            SipMwiSubscription mwiSub = subscriptions.get(api.getAccount().handle());
            // The entry is removed only when the ended subscription is the one stored for that
            // account, so an end event for an older, replaced subscription leaves the current
            // entry in place.
            if ((mwiSub != null) && (aSubscription.handle() == mwiSub.handle())) {
                Log.i(LOG_TAG, "Subscription has ended for existing subscription");
                subscriptions.remove(api.getAccount().handle());
            } else {
                Log.i(LOG_TAG, "Subscription has ended for non-existing subscription");
            }
        }

        @Override
        public void onMWISubscriptionStateChangedEvent(SipMwiSubscription aSubscription, Mwi.MwiEvents.MWISubscriptionStateChangedEvent aEvent) {
            SdkLog.logArgs(aEvent);
            int subscriptionState = aEvent.getSubscriptionState();
            // 1430 is the terminated subscription state
            if (subscriptionState == 1430) {
                Log.i(LOG_TAG, "Subscription has been terminated");
                SipMwiApi api = aSubscription.getApi();
                SipMwiSubscription mwiSub = subscriptions.get(api.getAccount().handle());
                // Uses the same handle check as the ended event, so only the stored subscription's
                // entry is removed.
                if ((mwiSub != null) && (aSubscription.handle() == mwiSub.handle())) {
                    Log.i(LOG_TAG, "Subscription has been terminated for existing subscription");
                    subscriptions.remove(api.getAccount().handle());
                } else {
                    Log.i(LOG_TAG, "Subscription has been terminated for non-existing subscription");
                }
            }
        }

        @Override
        public void onNewMWISubscriptionEvent(SipMwiSubscription aSubscription, Mwi.MwiEvents.NewMWISubscriptionEvent aEvent) {
            SdkLog.logArgs(aEvent);
        }
    };

    /**
     * voiceMail is final so the anonymous action can deliver the same object to each observer.
     */
    private void fireOnMwiChange(final VoiceMail voiceMail) {
        notifyObserver(new INotificationAction<IMwiObserver>() {
            public void execute(IMwiObserver aObserver) {
                aObserver.onMwiChange(voiceMail);
            }

        });
    }

    @Override
    public void attachObserver(IMwiObserver aObserver) {
        SdkLog.logArgs(aObserver);
        observers.attachObserver(aObserver);
    }

    @Override
    public void detachObserver(IMwiObserver aObserver) {
        observers.detachObserver(aObserver);
    }

    @Override
    public void notifyObserver(INotificationAction<IMwiObserver> aNotification) {
        observers.notifyObserver(aNotification);
    }
}
