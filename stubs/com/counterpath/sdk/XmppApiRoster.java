/** Stand-in for the CounterPath SDK (com.counterpath.sdk, not served by any registry): the roster API of an XMPP account. */
package com.counterpath.sdk;

import com.counterpath.sdk.handler.XmppRosterHandler;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class XmppApiRoster {
    private static final Map<XmppAccount, XmppApiRoster> sApis = new WeakHashMap<>();

    private final XmppAccount mAccount;
    private final List<XmppRosterHandler> mHandlers = new CopyOnWriteArrayList<>();
    private final XmppRoster mRoster;

    private XmppApiRoster(XmppAccount account) {
        mAccount = account;
        mRoster = new XmppRoster(this);
    }

    public static synchronized XmppApiRoster get(XmppAccount account) {
        XmppApiRoster api = sApis.get(account);
        if (api == null) {
            api = new XmppApiRoster(account);
            sApis.put(account, api);
        }
        return api;
    }

    public XmppAccount getAccount() {
        return mAccount;
    }

    public List<XmppRosterHandler> getHandlers() {
        return mHandlers;
    }

    public void addHandler(XmppRosterHandler handler) {
        if (!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    public void removeHandler(XmppRosterHandler handler) {
        mHandlers.remove(handler);
    }

    /** The account's roster (one per account). */
    public XmppRoster getRoster() {
        return mRoster;
    }

    void connected() {
        mRoster.reportAll();
    }
}
