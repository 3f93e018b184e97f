/** Stand-in for the CounterPath SDK (com.counterpath.sdk, not served by any registry): message-waiting messages. */
package com.counterpath.sdk.pb;

import java.util.ArrayList;
import java.util.List;

public final class Mwi {
    private Mwi() {
    }

    public static class MessageWaitingItem {
        private int mType;
        private int mNewMessageCount;
        private int mOldMessageCount;

        /** 0 voice. */
        public int getType() { return mType; }
        public MessageWaitingItem setType(int v) { mType = v; return this; }
        public int getNewMessageCount() { return mNewMessageCount; }
        public MessageWaitingItem setNewMessageCount(int v) { mNewMessageCount = v; return this; }
        public int getOldMessageCount() { return mOldMessageCount; }
        public MessageWaitingItem setOldMessageCount(int v) { mOldMessageCount = v; return this; }
    }

    public static final class MwiEvents {
        private MwiEvents() {
        }

        public static class IncomingMWIStatusEvent {
            private boolean mHasMessages;
            private final List<MessageWaitingItem> mItems = new ArrayList<>();

            public boolean getHasMessages() { return mHasMessages; }
            public IncomingMWIStatusEvent setHasMessages(boolean v) { mHasMessages = v; return this; }
            public int getItemsCount() { return mItems.size(); }
            public List<MessageWaitingItem> getItemsList() { return mItems; }
            public IncomingMWIStatusEvent addItems(MessageWaitingItem v) { mItems.add(v); return this; }

            @Override
            public String toString() { return "IncomingMWIStatusEvent{has=" + mHasMessages + ", items=" + mItems.size() + "}"; }
        }

        public static class MWISubscriptionEndedEvent {
            private int mEndReason;

            public int getEndReason() { return mEndReason; }
            public MWISubscriptionEndedEvent setEndReason(int v) { mEndReason = v; return this; }
        }

        public static class MWISubscriptionStateChangedEvent {
            private int mSubscriptionState;

            /** 1410 active, 1430 terminated. */
            public int getSubscriptionState() { return mSubscriptionState; }
            public MWISubscriptionStateChangedEvent setSubscriptionState(int v) { mSubscriptionState = v; return this; }

            @Override
            public String toString() { return "MWISubscriptionStateChangedEvent{state=" + mSubscriptionState + "}"; }
        }

        public static class NewMWISubscriptionEvent {
            private String mAccount = "";

            public String getAccount() { return mAccount; }
            public NewMWISubscriptionEvent setAccount(String v) { mAccount = v; return this; }
        }
    }
}
