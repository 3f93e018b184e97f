/** Stand-in for the CounterPath SDK (com.counterpath.sdk, not served by any registry): roster messages. */
package com.counterpath.sdk.pb;

import java.util.ArrayList;
import java.util.List;

public final class Xmpproster {
    /** XMPP presence "show" values, as the SDK numbers them. */
    public static final int PRESENCE_AVAILABLE = 0;
    public static final int PRESENCE_CHAT = 1;
    public static final int PRESENCE_AWAY = 2;
    public static final int PRESENCE_DND = 3;
    public static final int PRESENCE_XA = 4;
    public static final int PRESENCE_UNAVAILABLE = 5;

    /** Roster subscription states: none, none+out/in pending, to (we see theirs), to+in pending, from (they see ours), from+out pending, both. */
    public static final int SUBSCRIPTION_NONE = 0;
    public static final int SUBSCRIPTION_TO = 4;
    public static final int SUBSCRIPTION_FROM = 6;
    public static final int SUBSCRIPTION_BOTH = 8;

    public static boolean hasTo(int state) {
        return state == SUBSCRIPTION_TO || state == 5 || state == SUBSCRIPTION_BOTH;
    }

    public static boolean hasFrom(int state) {
        return state == SUBSCRIPTION_FROM || state == 7 || state == SUBSCRIPTION_BOTH;
    }
    private Xmpproster() {
    }

    public static class RosterItem {
        private String mAddress = "";
        private String mDisplayName = "";
        private int mSubscription;
        private final List<String> mGroups = new ArrayList<>();

        public String getAddress() { return mAddress; }
        public RosterItem setAddress(String v) { mAddress = v == null ? "" : v; return this; }
        public String getDisplayName() { return mDisplayName; }
        public RosterItem setDisplayName(String v) { mDisplayName = v == null ? "" : v; return this; }
        /** A SUBSCRIPTION_* state (0 none ... 8 both, pending states between). */
        public int getSubscription() { return mSubscription; }
        public RosterItem setSubscription(int v) { mSubscription = v; return this; }
        public List<String> getGroupsList() { return mGroups; }
    }

    public static final class XmppRosterEvents {
        private XmppRosterEvents() {
        }

        public static class ChangeItem {
            private RosterItem mItem = new RosterItem();

            public RosterItem getItem() { return mItem; }
            public ChangeItem setItem(RosterItem v) { mItem = v; return this; }
        }

        public static class RemoveItem {
            private String mAddress = "";

            public String getAddress() { return mAddress; }
            public RemoveItem setAddress(String v) { mAddress = v; return this; }
        }

        public static class XmppRosterUpdateEvent {
            private final List<ChangeItem> mAdded = new ArrayList<>();
            private final List<ChangeItem> mUpdated = new ArrayList<>();
            private final List<RemoveItem> mRemoved = new ArrayList<>();

            public int getAddedCount() { return mAdded.size(); }
            public ChangeItem getAdded(int i) { return mAdded.get(i); }
            public XmppRosterUpdateEvent addAdded(RosterItem v) { mAdded.add(new ChangeItem().setItem(v)); return this; }
            public int getUpdatedCount() { return mUpdated.size(); }
            public ChangeItem getUpdated(int i) { return mUpdated.get(i); }
            public XmppRosterUpdateEvent addUpdated(RosterItem v) { mUpdated.add(new ChangeItem().setItem(v)); return this; }
            public int getRemovedCount() { return mRemoved.size(); }
            public RemoveItem getRemoved(int i) { return mRemoved.get(i); }
            public XmppRosterUpdateEvent addRemoved(String address) { mRemoved.add(new RemoveItem().setAddress(address)); return this; }
        }

        public static class XmppRosterUpdateFailedEvent {
            private String mAddress = "";

            public String getAddress() { return mAddress; }
            public XmppRosterUpdateFailedEvent setAddress(String v) { mAddress = v; return this; }
        }

        public static class XmppRosterPresenceEvent {
            private String mAddress = "";
            private int mPresenceType = PRESENCE_UNAVAILABLE;
            private String mStatus = "";

            public String getAddress() { return mAddress; }
            public XmppRosterPresenceEvent setAddress(String v) { mAddress = v; return this; }
            /** One of the PRESENCE_* values. */
            public int getPresenceType() { return mPresenceType; }
            public XmppRosterPresenceEvent setPresenceType(int v) { mPresenceType = v; return this; }
            /** The status text sent with the presence. */
            public String getStatus() { return mStatus; }
            public XmppRosterPresenceEvent setStatus(String v) { mStatus = v == null ? "" : v; return this; }
        }

        public static class XmppRosterErrorEvent {
            private String mErrorText = "";

            public String getErrorText() { return mErrorText; }
            public XmppRosterErrorEvent setErrorText(String v) { mErrorText = v; return this; }
        }

        public static class XmppRosterSubscriptionRequestEvent {
            private String mAddress = "";

            public String getAddress() { return mAddress; }
            public XmppRosterSubscriptionRequestEvent setAddress(String v) { mAddress = v; return this; }
        }

        public static class XmppRosterUnsubscriptionRequestEvent {
            private String mAddress = "";

            public String getAddress() { return mAddress; }
            public XmppRosterUnsubscriptionRequestEvent setAddress(String v) { mAddress = v; return this; }
        }
    }
}
