/** Stand-in for the CounterPath SDK (com.counterpath.sdk, not served by any registry): the message-waiting API of a SIP account. */
package com.counterpath.sdk;

import com.counterpath.sdk.handler.SipMessageWaitingIndicationHandler;
import com.counterpath.sdk.pb.Mwi;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The mailbox is held here: a started subscription reports what it holds, and each
 * {@link #deliverMessageSummary} (the NOTIFY a voicemail server would send) is reported to every
 * active subscription.
 */
public class SipMwiApi {
    private static final Map<SipAccount, SipMwiApi> sApis = new WeakHashMap<>();

    private final SipAccount mAccount;
    private final List<SipMessageWaitingIndicationHandler> mHandlers = new CopyOnWriteArrayList<>();
    private final List<SipMwiSubscription> mActive = new CopyOnWriteArrayList<>();
    private int mNewMessages;
    private int mOldMessages;

    private SipMwiApi(SipAccount account) {
        mAccount = account;
    }

    public static synchronized SipMwiApi get(SipAccount account) {
        SipMwiApi api = sApis.get(account);
        if (api == null) {
            api = new SipMwiApi(account);
            sApis.put(account, api);
        }
        return api;
    }

    public SipAccount getAccount() {
        return mAccount;
    }

    public SipMwiSubscription createSubscription() {
        return new SipMwiSubscription(this);
    }

    public void addHandler(SipMessageWaitingIndicationHandler handler) {
        if (!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    public void removeHandler(SipMessageWaitingIndicationHandler handler) {
        mHandlers.remove(handler);
    }

    /** The voicemail server's summary for this account: new and old voice messages. */
    public void deliverMessageSummary(int newMessages, int oldMessages) {
        synchronized (this) {
            mNewMessages = newMessages;
            mOldMessages = oldMessages;
        }
        for (SipMwiSubscription s : mActive) {
            reportStatus(s);
        }
    }

    void started(final SipMwiSubscription s) {
        mActive.add(s);
        final Mwi.MwiEvents.NewMWISubscriptionEvent created = new Mwi.MwiEvents.NewMWISubscriptionEvent()
                .setAccount(mAccount.getSettings().getUsername() + "@" + mAccount.getSettings().getDomain());
        final Mwi.MwiEvents.MWISubscriptionStateChangedEvent active = new Mwi.MwiEvents.MWISubscriptionStateChangedEvent().setSubscriptionState(1410);
        SdkThread.post(() -> {
            for (SipMessageWaitingIndicationHandler h : mHandlers) {
                h.onNewMWISubscriptionEvent(s, created);
                h.onMWISubscriptionStateChangedEvent(s, active);
            }
        });
        reportStatus(s);
    }

    void ended(final SipMwiSubscription s) {
        if (!mActive.remove(s)) {
            return;
        }
        final Mwi.MwiEvents.MWISubscriptionStateChangedEvent terminated = new Mwi.MwiEvents.MWISubscriptionStateChangedEvent().setSubscriptionState(1430);
        final Mwi.MwiEvents.MWISubscriptionEndedEvent ended = new Mwi.MwiEvents.MWISubscriptionEndedEvent();
        SdkThread.post(() -> {
            for (SipMessageWaitingIndicationHandler h : mHandlers) {
                h.onMWISubscriptionStateChangedEvent(s, terminated);
                h.onMWISubscriptionEndedEvent(s, ended);
            }
        });
    }

    private void reportStatus(final SipMwiSubscription s) {
        final Mwi.MwiEvents.IncomingMWIStatusEvent event = new Mwi.MwiEvents.IncomingMWIStatusEvent();
        synchronized (this) {
            event.setHasMessages(mNewMessages > 0);
            event.addItems(new Mwi.MessageWaitingItem().setType(0).setNewMessageCount(mNewMessages).setOldMessageCount(mOldMessages));
        }
        SdkThread.post(() -> {
            for (SipMessageWaitingIndicationHandler h : mHandlers) {
                h.onIncomingMWIStatusEvent(s, event);
            }
        });
    }
}
