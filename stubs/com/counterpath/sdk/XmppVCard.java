/** Stand-in for the CounterPath SDK (com.counterpath.sdk, not served by any registry): vCard operations of an XMPP account. */
package com.counterpath.sdk;

import com.counterpath.sdk.handler.XmppVCardHandler;
import com.counterpath.sdk.pb.Xmppvcard;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * vCards are kept by bare JID as a server keeps them: storing one makes later fetches for that JID
 * return it; a JID without one fetches an empty vCard.
 */
public class XmppVCard {
    private static final Map<String, Xmppvcard.XmppVCardDetail> sStore = new ConcurrentHashMap<>();

    private final int mHandle = SdkThread.nextHandle();
    private final XmppApiVCard mApi;

    XmppVCard(XmppApiVCard api) {
        mApi = api;
    }

    public int handle() {
        return mHandle;
    }

    public XmppApiVCard getApi() {
        return mApi;
    }

    public void fetchVCard(String jid) {
        final String bare = bare(jid);
        Xmppvcard.XmppVCardDetail detail = sStore.get(bare);
        final Xmppvcard.XmppVCardEvents.VCardFetchedEvent event = new Xmppvcard.XmppVCardEvents.VCardFetchedEvent()
                .setJid(bare).setDetail(detail != null ? detail : new Xmppvcard.XmppVCardDetail());
        final Xmppvcard.XmppVCardEvents.VCardOperationResultEvent result = new Xmppvcard.XmppVCardEvents.VCardOperationResultEvent()
                .setType(0).setResult(0).setJid(bare);
        SdkThread.post(() -> {
            for (XmppVCardHandler h : mApi.getHandlers()) {
                h.onVCardFetched(this, event);
                h.onVCardOperationResult(this, result);
            }
        });
    }

    /** Stores the account's own vCard. */
    public void storeVCard(Xmppvcard.XmppVCardDetail detail) {
        final String own = mApi.getAccount().getSettings().getUsername() + "@" + mApi.getAccount().getSettings().getDomain();
        sStore.put(own, detail);
        final Xmppvcard.XmppVCardEvents.VCardOperationResultEvent result = new Xmppvcard.XmppVCardEvents.VCardOperationResultEvent()
                .setType(1).setResult(0).setJid(own);
        SdkThread.post(() -> {
            for (XmppVCardHandler h : mApi.getHandlers()) {
                h.onVCardOperationResult(this, result);
            }
        });
    }

    private static String bare(String jid) {
        if (jid == null) {
            return "";
        }
        int slash = jid.indexOf('/');
        return slash < 0 ? jid : jid.substring(0, slash);
    }
}
