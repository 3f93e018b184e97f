/** Stand-in for the CounterPath SDK (com.counterpath.sdk, not served by any registry): the vCard API of an XMPP account. */
package com.counterpath.sdk;

import com.counterpath.sdk.handler.XmppVCardHandler;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class XmppApiVCard {
    private static final Map<XmppAccount, XmppApiVCard> sApis = new WeakHashMap<>();

    private final XmppAccount mAccount;
    private final List<XmppVCardHandler> mHandlers = new CopyOnWriteArrayList<>();
    private final Map<Integer, XmppVCard> mVCards = new ConcurrentHashMap<>();

    private XmppApiVCard(XmppAccount account) {
        mAccount = account;
    }

    public static synchronized XmppApiVCard get(XmppAccount account) {
        XmppApiVCard api = sApis.get(account);
        if (api == null) {
            api = new XmppApiVCard(account);
            sApis.put(account, api);
        }
        return api;
    }

    public XmppAccount getAccount() {
        return mAccount;
    }

    public List<XmppVCardHandler> getHandlers() {
        return mHandlers;
    }

    public void addHandler(XmppVCardHandler handler) {
        if (!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    public void removeHandler(XmppVCardHandler handler) {
        mHandlers.remove(handler);
    }

    public XmppVCard newVCard() {
        XmppVCard vCard = new XmppVCard(this);
        mVCards.put(vCard.handle(), vCard);
        return vCard;
    }

    public XmppVCard getVCard(int handle) {
        return mVCards.get(handle);
    }
}
