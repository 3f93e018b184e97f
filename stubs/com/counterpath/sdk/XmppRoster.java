/** Stand-in for the CounterPath SDK (com.counterpath.sdk, not served by any registry): the roster of an XMPP account. */
package com.counterpath.sdk;

import com.counterpath.sdk.handler.XmppRosterHandler;
import com.counterpath.sdk.pb.Xmpproster;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Items are kept here as the server would keep them; each change is reported back as a roster update. */
public class XmppRoster {
    private final XmppApiRoster mApi;
    /**
     * Roster items live only in this object's memory and start empty, so they do not outlast the
     * process. An XMPP server, by contrast, keeps the roster with the account across connections.
     */
    private final Map<String, Xmpproster.RosterItem> mItems = new LinkedHashMap<>();
    private final Map<String, Xmpproster.XmppRosterEvents.XmppRosterPresenceEvent> mPresences = new LinkedHashMap<>();

    XmppRoster(XmppApiRoster api) {
        mApi = api;
    }

    public XmppApiRoster getApi() {
        return mApi;
    }

    public synchronized void addRosterItem(String address, String displayName, List<String> groups) {
        Xmpproster.RosterItem item = mItems.get(address);
        boolean added = item == null;
        if (added) {
            item = new Xmpproster.RosterItem().setAddress(address);
            mItems.put(address, item);
        }
        item.setDisplayName(displayName);
        setGroups(item, groups);
        report(added ? new Xmpproster.XmppRosterEvents.XmppRosterUpdateEvent().addAdded(item)
                : new Xmpproster.XmppRosterEvents.XmppRosterUpdateEvent().addUpdated(item));
    }

    public synchronized void updateRosterItem(String address, String displayName, List<String> groups) {
        Xmpproster.RosterItem item = mItems.get(address);
        if (item == null) {
            reportFailed(address);
            return;
        }
        item.setDisplayName(displayName);
        setGroups(item, groups);
        report(new Xmpproster.XmppRosterEvents.XmppRosterUpdateEvent().addUpdated(item));
    }

    public synchronized void removeRosterItem(String address) {
        if (mItems.remove(address) == null) {
            reportFailed(address);
            return;
        }
        report(new Xmpproster.XmppRosterEvents.XmppRosterUpdateEvent().addRemoved(address));
    }

    /** Lets the contact see our presence: the item gains the "from" direction. */
    public synchronized void acceptSubscriptionRequest(String address) {
        Xmpproster.RosterItem item = mItems.get(address);
        if (item == null) {
            item = new Xmpproster.RosterItem().setAddress(address).setSubscription(Xmpproster.SUBSCRIPTION_FROM);
            mItems.put(address, item);
            report(new Xmpproster.XmppRosterEvents.XmppRosterUpdateEvent().addAdded(item));
        } else {
            item.setSubscription(Xmpproster.hasTo(item.getSubscription()) ? Xmpproster.SUBSCRIPTION_BOTH : Xmpproster.SUBSCRIPTION_FROM);
            report(new Xmpproster.XmppRosterEvents.XmppRosterUpdateEvent().addUpdated(item));
        }
    }

    /** Refuses the request; the roster does not change. */
    public synchronized void rejectSubscriptionRequest(String address) {
    }

    /** Asks the contact for its presence; the stand-in's contact accepts, the item gains "to" and its presence follows. */
    public synchronized void subscribePresence(String address, String displayName, List<String> groups, String note) {
        Xmpproster.RosterItem item = mItems.get(address);
        boolean added = item == null;
        if (added) {
            item = new Xmpproster.RosterItem().setAddress(address).setDisplayName(displayName);
            setGroups(item, groups);
            mItems.put(address, item);
        }
        item.setSubscription(Xmpproster.hasFrom(item.getSubscription()) ? Xmpproster.SUBSCRIPTION_BOTH : Xmpproster.SUBSCRIPTION_TO);
        report(added ? new Xmpproster.XmppRosterEvents.XmppRosterUpdateEvent().addAdded(item)
                : new Xmpproster.XmppRosterEvents.XmppRosterUpdateEvent().addUpdated(item));
        Xmpproster.XmppRosterEvents.XmppRosterPresenceEvent last = mPresences.get(address);
        reportPresence(address, last != null ? last.getPresenceType() : Xmpproster.PRESENCE_UNAVAILABLE,
                last != null ? last.getStatus() : "");
    }

    /** Stops the contact's presence: the item loses "to" and the contact is reported unavailable. */
    public synchronized void unsubscribePresence(String address) {
        Xmpproster.RosterItem item = mItems.get(address);
        if (item == null) {
            reportFailed(address);
            return;
        }
        item.setSubscription(Xmpproster.hasFrom(item.getSubscription()) ? Xmpproster.SUBSCRIPTION_FROM : Xmpproster.SUBSCRIPTION_NONE);
        report(new Xmpproster.XmppRosterEvents.XmppRosterUpdateEvent().addUpdated(item));
        reportPresence(address, Xmpproster.PRESENCE_UNAVAILABLE, "");
    }

    /**
     * What the server pushes when a contact changes its presence (the stand-in's only source of remote
     * presence): kept, and reported while the item holds a "to" subscription.
     */
    public synchronized void receivePresence(String address, int presenceType, String status) {
        mPresences.put(address, new Xmpproster.XmppRosterEvents.XmppRosterPresenceEvent()
                .setAddress(address).setPresenceType(presenceType).setStatus(status));
        Xmpproster.RosterItem item = mItems.get(address);
        if (item != null && Xmpproster.hasTo(item.getSubscription())) {
            reportPresence(address, presenceType, status);
        }
    }

    /** What the server pushes when a contact asks to see the user's presence. */
    public void receiveSubscriptionRequest(String address) {
        final Xmpproster.XmppRosterEvents.XmppRosterSubscriptionRequestEvent event = new Xmpproster.XmppRosterEvents.XmppRosterSubscriptionRequestEvent().setAddress(address);
        SdkThread.post(() -> {
            for (XmppRosterHandler h : mApi.getHandlers()) {
                h.onXmppRosterSubscriptionRequestEvent(this, event);
            }
        });
    }

    private void reportPresence(String address, int presenceType, String status) {
        final Xmpproster.XmppRosterEvents.XmppRosterPresenceEvent event = new Xmpproster.XmppRosterEvents.XmppRosterPresenceEvent()
                .setAddress(address).setPresenceType(presenceType).setStatus(status);
        SdkThread.post(() -> {
            for (XmppRosterHandler h : mApi.getHandlers()) {
                h.onXmppRosterPresenceEvent(this, event);
            }
        });
    }

    synchronized void reportAll() {
        Xmpproster.XmppRosterEvents.XmppRosterUpdateEvent event = new Xmpproster.XmppRosterEvents.XmppRosterUpdateEvent();
        for (Xmpproster.RosterItem item : mItems.values()) {
            event.addAdded(item);
        }
        report(event);
    }

    private static void setGroups(Xmpproster.RosterItem item, List<String> groups) {
        item.getGroupsList().clear();
        if (groups != null) {
            item.getGroupsList().addAll(groups);
        }
    }

    private void reportFailed(String address) {
        final Xmpproster.XmppRosterEvents.XmppRosterUpdateFailedEvent event = new Xmpproster.XmppRosterEvents.XmppRosterUpdateFailedEvent().setAddress(address);
        SdkThread.post(() -> {
            for (XmppRosterHandler h : mApi.getHandlers()) {
                h.onXmppRosterUpdateFailedEvent(this, event);
            }
        });
    }

    private void report(final Xmpproster.XmppRosterEvents.XmppRosterUpdateEvent event) {
        SdkThread.post(() -> {
            for (XmppRosterHandler h : mApi.getHandlers()) {
                h.onXmppRosterUpdateEvent(this, event);
            }
        });
    }
}
