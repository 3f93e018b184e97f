/** Stand-in for the CounterPath SDK (com.counterpath.sdk, not served by any registry): conversation settings of a SIP account. */
package com.counterpath.sdk;

import com.counterpath.sdk.pb.Conversation;

import java.util.Map;
import java.util.WeakHashMap;

public class SipConversationApi {
    private static final Map<SipAccount, SipConversationApi> sApis = new WeakHashMap<>();

    private final SipAccount mAccount;
    private Conversation.ConversationSettings mDefaultSettings = new Conversation.ConversationSettings();
    private final Conversation.ConversationSettings[] mTransportSettings = new Conversation.ConversationSettings[3];
    /** DTMF mode by priority slot; 0 none, 1 RFC 2833, 2 in-band, 3 SIP INFO. */
    private final int[] mDtmfModes = new int[4];

    private SipConversationApi(SipAccount account) {
        mAccount = account;
    }

    public static synchronized SipConversationApi get(SipAccount account) {
        SipConversationApi api = sApis.get(account);
        if (api == null) {
            api = new SipConversationApi(account);
            sApis.put(account, api);
        }
        return api;
    }

    public SipAccount getAccount() {
        return mAccount;
    }

    public void setDefaultSettings(Conversation.ConversationSettings settings) {
        mDefaultSettings = settings;
    }

    public void setTransportSettings(Conversation.ConversationSettings settings, int transport) {
        if (transport > 0 && transport < mTransportSettings.length) {
            mTransportSettings[transport] = settings;
        }
    }

    public Conversation.ConversationSettings getSettings(int transport) {
        Conversation.ConversationSettings s = transport > 0 && transport < mTransportSettings.length ? mTransportSettings[transport] : null;
        return s != null ? s : mDefaultSettings;
    }

    public void resetDtmfMode() {
        java.util.Arrays.fill(mDtmfModes, 0);
    }

    public void setDtmfMode(int priority, int mode) {
        if (priority >= 0 && priority < mDtmfModes.length) {
            mDtmfModes[priority] = mode;
        }
    }

    public int getDtmfMode(int priority) {
        return mDtmfModes[priority];
    }
}
