/** Stand-in for the CounterPath SDK (com.counterpath.sdk, not served by any registry): a SIP account. */
package com.counterpath.sdk;

import com.counterpath.sdk.handler.SipAccountHandler;
import com.counterpath.sdk.pb.Account;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Registration is not sent anywhere: enable() reports registering, then registered when the
 * settings name a user and a domain and the current network (1 WiFi, 2 cell) is not restricted,
 * else a failure with the SIP code a registrar would give. disable() reports unregistering, then
 * unregistered.
 */
public class SipAccount {
    private final int mHandle = SdkThread.nextHandle();
    private final SipAccountApi mApi;
    private final List<SipAccountHandler> mHandlers = new CopyOnWriteArrayList<>();
    private final Set<Integer> mRestrictedNetworks = new HashSet<>();
    private Account.AccountSettings mDefaultSettings;
    private final Account.AccountSettings[] mTransportSettings = new Account.AccountSettings[3];
    private Account.AccountSettings mAppliedSettings;
    private int mT1 = 500, mT2 = 4000, mT4 = 5000, mTD = 32000;
    private boolean mUseAlias;
    private boolean mEnabled;
    private int mNetwork = 1;

    SipAccount(SipAccountApi api, Account.AccountSettings settings) {
        mApi = api;
        mDefaultSettings = settings;
        mAppliedSettings = settings;
    }

    public int handle() {
        return mHandle;
    }

    public SipAccountApi getApi() {
        return mApi;
    }

    public void addHandler(SipAccountHandler handler) {
        if (!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    public void removeHandler(SipAccountHandler handler) {
        mHandlers.remove(handler);
    }

    public void configureDefaultAccountSettings(Account.AccountSettings settings) {
        mDefaultSettings = new Account.AccountSettings(settings);
    }

    /** transport: 1 WiFi, 2 cell. */
    public void configureTransportAccountSettings(Account.AccountSettings settings, int transport) {
        if (transport > 0 && transport < mTransportSettings.length) {
            mTransportSettings[transport] = new Account.AccountSettings(settings);
        }
    }

    public void applySettings() {
        Account.AccountSettings s = mTransportSettings[mNetwork];
        mAppliedSettings = s != null ? s : mDefaultSettings;
        if (mEnabled) {
            report(7, 0, 0, "");
            reportRegistration();
        }
    }

    public Account.AccountSettings getSettings() {
        return mAppliedSettings;
    }

    public Account.AccountSettings getSettings(int transport) {
        Account.AccountSettings s = transport > 0 && transport < mTransportSettings.length ? mTransportSettings[transport] : null;
        return s != null ? s : mDefaultSettings;
    }

    public void addRestrictedNetwork(int network) {
        mRestrictedNetworks.add(network);
    }

    public void removeRestrictedNetwork(int network) {
        mRestrictedNetworks.remove(network);
    }

    /**
     * The fields start at the RFC 3261 defaults for T1, T2 and T4, but these setters only store
     * the value and nothing in this stub reads the fields, so unlike a SIP stack's timer settings
     * they change no retransmission or timeout behaviour.
     */
    public void setT1TimerValueMs(int v) { mT1 = v; }
    public void setT2TimerValueMs(int v) { mT2 = v; }
    public void setT4TimerValueMs(int v) { mT4 = v; }
    public void setTDTimerValueMs(int v) { mTD = v; }

    public void setUseAlias(boolean useAlias) {
        mUseAlias = useAlias;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void enable() {
        if (mEnabled) {
            return;
        }
        mEnabled = true;
        report(4, 0, 0, "");
        reportRegistration();
    }

    public void disable() {
        if (!mEnabled) {
            return;
        }
        mEnabled = false;
        report(5, 0, 0, "");
        report(3, 0, 200, "OK");
    }

    void destroy() {
        mEnabled = false;
        mHandlers.clear();
    }

    private void reportRegistration() {
        Account.AccountSettings s = mAppliedSettings;
        if (mRestrictedNetworks.contains(mNetwork)) {
            report(2, 2, 503, "Service Unavailable");
        } else if (s.getDomain().isEmpty()) {
            report(2, 4, 400, "Bad Request");
        } else if (s.getUsername().isEmpty()) {
            report(2, 4, 404, "Not Found");
        } else {
            report(1, 0, 200, "OK");
        }
    }

    private void report(int status, int reason, int code, String text) {
        final Account.AccountEvents.AccountStatusChangedEvent event = new Account.AccountEvents.AccountStatusChangedEvent()
                .setAccountStatus(status)
                .setAccountReason(reason)
                .setTransportType(mAppliedSettings.getSipTransportType())
                .setSignalingStatusCode(code)
                .setSignalingResponseText(text)
                .setIpVersionInUse(mAppliedSettings.getIpVersion());
        SdkThread.post(() -> {
            for (SipAccountHandler h : mHandlers) {
                h.onSipAccountStatusChangedEvent(this, event);
            }
        });
    }
}
