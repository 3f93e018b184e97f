/** Stand-in for the CounterPath SDK (com.counterpath.sdk, not served by any registry): 1:1 XMPP chat messages. */
package com.counterpath.sdk.pb;

public final class Xmppchat {
    private Xmppchat() {
    }

    public static final class XmppChatEvents {
        private XmppChatEvents() {
        }

        /** The message with the id that sendMessage returned reached the server. */
        public static class MessageDeliveredEvent {
            private int mMessage;
            private String mMessageId = "";

            public int getMessage() { return mMessage; }
            public MessageDeliveredEvent setMessage(int v) { mMessage = v; return this; }
            public String getMessageId() { return mMessageId; }
            public MessageDeliveredEvent setMessageId(String v) { mMessageId = v; return this; }
        }

        public static class MessageFailureEvent {
            private int mMessage;
            private int mReason;

            public int getMessage() { return mMessage; }
            public MessageFailureEvent setMessage(int v) { mMessage = v; return this; }
            /** 1 not connected, 2 bad address */
            public int getReason() { return mReason; }
            public MessageFailureEvent setReason(int v) { mReason = v; return this; }
        }

        /** The sender started (composing) or stopped typing to the receiver. */
        public static class IsComposingMessageEvent {
            private String mFrom;
            private String mTo;
            private boolean mComposing;
            public String getFrom() { return mFrom; }
            public IsComposingMessageEvent setFrom(String v) { mFrom = v; return this; }
            public String getTo() { return mTo; }
            public IsComposingMessageEvent setTo(String v) { mTo = v; return this; }
            public boolean isComposing() { return mComposing; }
            public IsComposingMessageEvent setComposing(boolean v) { mComposing = v; return this; }
        }

        public static class NewMessageEvent {
            private String mFrom = "";
            private String mTo = "";
            private String mMessageId = "";
            private String mPlain = "";
            private long mTimestamp;

            /** bare JIDs */
            public String getFrom() { return mFrom; }
            public NewMessageEvent setFrom(String v) { mFrom = v; return this; }
            public String getTo() { return mTo; }
            public NewMessageEvent setTo(String v) { mTo = v; return this; }
            public String getMessageId() { return mMessageId; }
            public NewMessageEvent setMessageId(String v) { mMessageId = v; return this; }
            public String getPlain() { return mPlain; }
            public NewMessageEvent setPlain(String v) { mPlain = v; return this; }
            /** milliseconds */
            public long getTimestamp() { return mTimestamp; }
            public NewMessageEvent setTimestamp(long v) { mTimestamp = v; return this; }
        }
    }
}
