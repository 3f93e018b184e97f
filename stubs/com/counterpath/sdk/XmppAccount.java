/** Stand-in for the CounterPath SDK (com.counterpath.sdk, not served by any registry): an XMPP account. */
package com.counterpath.sdk;

import com.counterpath.sdk.android.SipPhoneAndroid;
import com.counterpath.sdk.handler.XmppAccountHandler;
import com.counterpath.sdk.handler.XmppAccountJsonApiHandler;
import com.counterpath.sdk.pb.Xmpp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * No server is contacted: enable() reports connecting, then connected when the settings name a user
 * and a domain (else a failure, code 401 without user, 404 without domain); once connected the
 * account's roster and group chat service report in. disable() reports disconnecting, then
 * disconnected. A network set as restricted (1 WiFi, 2 cell) keeps the account from connecting.
 */
public class XmppAccount {
    /** The account handle, as the SDK hands it out. */
    public static final class Handle {
        /**
         * Accounts live in a process-wide static map keyed by handle, which is how fromHandle and
         * accountsOf find them. Each status change is stored at once and then posted to the
         * account's handlers through SdkThread.
         */
        private final int mValue;

        Handle(int value) {
            mValue = value;
        }

        public int get() {
            return mValue;
        }
    }

    private static final Map<Integer, XmppAccount> sAccounts = new ConcurrentHashMap<>();
    private static final Map<SipPhoneAndroid, List<XmppAccountJsonApiHandler>> sJsonHandlers = new ConcurrentHashMap<>();

    private final Handle mHandle;
    private final SipPhoneAndroid mPhone;
    private final List<XmppAccountHandler> mHandlers = new CopyOnWriteArrayList<>();
    private final Map<Integer, Boolean> mRestrictions = new ConcurrentHashMap<>();
    private Xmpp.XmppAccountSettings mSettings;
    /**
     * Status values as the code uses them: 1 connected, 2 failed, 3 disconnected, 4 connecting, 5
     * disconnecting. A new account starts as disconnected.
     */
    private volatile int mStatus = 3;
    private volatile int mPresenceType = com.counterpath.sdk.pb.Xmpproster.PRESENCE_UNAVAILABLE;
    private volatile String mPresenceStatus = "";
    private final int mNetwork = 1;

    XmppAccount(SipPhoneAndroid phone, Xmpp.XmppAccountSettings settings, int handle) {
        mPhone = phone;
        mSettings = settings == null ? new Xmpp.XmppAccountSettings() : settings;
        mHandle = new Handle(handle > 0 ? handle : SdkThread.nextHandle());
        sAccounts.put(mHandle.get(), this);
    }

    public static XmppAccount create(SipPhoneAndroid phone, Xmpp.XmppAccountSettings settings) {
        return new XmppAccount(phone, settings, 0);
    }

    public static void removeAccount(XmppAccount account) {
        if (account != null) {
            sAccounts.remove(account.mHandle.get());
            account.mHandlers.clear();
            account.mStatus = 3;
        }
    }

    static XmppAccount fromHandle(int handle) {
        return sAccounts.get(handle);
    }

    static List<XmppAccount> accountsOf(SipPhoneAndroid phone) {
        List<XmppAccount> list = new ArrayList<>();
        for (XmppAccount a : sAccounts.values()) {
            if (a.mPhone == phone) {
                list.add(a);
            }
        }
        return list;
    }

    public static List<XmppAccountJsonApiHandler> getXmppAccountJsonApiHandlers(SipPhoneAndroid phone) {
        return sJsonHandlers.get(phone);
    }

    public static void addXmppAccountJsonApiHandler(SipPhoneAndroid phone, XmppAccountJsonApiHandler handler) {
        List<XmppAccountJsonApiHandler> list = sJsonHandlers.get(phone);
        if (list == null) {
            list = new CopyOnWriteArrayList<>();
            sJsonHandlers.put(phone, list);
        }
        if (!list.contains(handler)) {
            list.add(handler);
        }
    }

    public Handle handle() {
        return mHandle;
    }

    public SipPhoneAndroid getPhone() {
        return mPhone;
    }

    public Xmpp.XmppAccountSettings getSettings() {
        return mSettings;
    }

    int getStatus() {
        return mStatus;
    }

    public void addHandler(XmppAccountHandler handler) {
        if (!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    public void removeHandler(XmppAccountHandler handler) {
        mHandlers.remove(handler);
    }

    public void setNetworkRestriction(int network, boolean restricted) {
        mRestrictions.put(network, restricted);
    }

    /**
     * This only acts on a connected account whose current network is restricted, taking it down to
     * disconnected; other setting changes do nothing here.
     */
    public void ApplySettings() {
        if (mStatus == 1 && Boolean.TRUE.equals(mRestrictions.get(mNetwork))) {
            report(5, 0);
            report(3, 0);
        }
    }

    /** Publishes the own presence (an Xmpproster.PRESENCE_* value and a status text); kept while connected. */
    public void publishPresence(int presenceType, String status) {
        if (mStatus != 1) {
            return;
        }
        mPresenceType = presenceType;
        mPresenceStatus = status == null ? "" : status;
    }

    /** The presence last published, as the server holds it. */
    public int getPublishedPresenceType() {
        return mPresenceType;
    }

    public String getPublishedPresenceStatus() {
        return mPresenceStatus;
    }

    public void enable() {
        if (mStatus == 1 || mStatus == 4) {
            return;
        }
        report(4, 0);
        if (Boolean.TRUE.equals(mRestrictions.get(mNetwork))) {
            report(2, 503);
        } else if (mSettings.getUsername().isEmpty()) {
            report(2, 401);
        } else if (mSettings.getDomain().isEmpty()) {
            report(2, 404);
        } else {
            report(1, 0);
            XmppApiRoster.get(this).connected();
            XmppApiMultiUserChat.get(this).connected();
        }
    }

    public void disable() {
        if (mStatus == 3 || mStatus == 2) {
            mStatus = 3;
            return;
        }
        report(5, 0);
        report(3, 0);
    }

    private void report(int status, int error) {
        mStatus = status;
        final Xmpp.XmppAccountEvents.XmppAccountStatusChangedEvent event = new Xmpp.XmppAccountEvents.XmppAccountStatusChangedEvent()
                .setAccountStatus(status)
                .setErrorStatusCode(error);
        SdkThread.post(() -> {
            for (XmppAccountHandler h : mHandlers) {
                h.onAccountStatusChangedEvent(this, event);
            }
        });
    }
}
