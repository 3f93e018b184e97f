/** Stand-in for the CounterPath SDK (com.counterpath.sdk, not served by any registry): remote sync messages. */
package com.counterpath.sdk.pb;

import java.util.ArrayList;
import java.util.List;

public final class Remotesync {
    private Remotesync() {
    }

    public static class RemoteSyncSettings {
        private WebSocketSettings mWebSocketSettings = new WebSocketSettings();
        private String mPassword = "";
        private final List<String> mAccounts = new ArrayList<>();

        public WebSocketSettings getWebSocketSettings() { return mWebSocketSettings; }
        public RemoteSyncSettings setWebSocketSettings(WebSocketSettings v) { mWebSocketSettings = v; return this; }
        public String getPassword() { return mPassword; }
        public RemoteSyncSettings setPassword(String v) { mPassword = v == null ? "" : v; return this; }
        public List<String> getAccountsList() { return mAccounts; }
        public RemoteSyncSettings addAccount(String v) { mAccounts.add(v); return this; }
    }

    public static class RemoteSyncItem {
        private String mUniqueID = "", mConversationID = "", mAccount = "", mFrom = "", mTo = "", mContent = "", mContentType = "", mClientID = "";
        private long mClientTimestamp, mServerID;
        private boolean mItemDeleted, mItemRead;
        private int mItemType, mState, mSource;

        public RemoteSyncItem() {
        }

        public RemoteSyncItem(RemoteSyncItem o) {
            mUniqueID = o.mUniqueID; mConversationID = o.mConversationID; mAccount = o.mAccount; mFrom = o.mFrom; mTo = o.mTo;
            mContent = o.mContent; mContentType = o.mContentType; mClientID = o.mClientID; mClientTimestamp = o.mClientTimestamp;
            mServerID = o.mServerID; mItemDeleted = o.mItemDeleted; mItemRead = o.mItemRead; mItemType = o.mItemType;
            mState = o.mState; mSource = o.mSource;
        }

        public String getUniqueID() { return mUniqueID; }
        public RemoteSyncItem setUniqueID(String v) { mUniqueID = v == null ? "" : v; return this; }
        public String getConversationID() { return mConversationID; }
        public RemoteSyncItem setConversationID(String v) { mConversationID = v == null ? "" : v; return this; }
        public String getAccount() { return mAccount; }
        public RemoteSyncItem setAccount(String v) { mAccount = v == null ? "" : v; return this; }
        public String getFrom() { return mFrom; }
        public RemoteSyncItem setFrom(String v) { mFrom = v == null ? "" : v; return this; }
        public String getTo() { return mTo; }
        public RemoteSyncItem setTo(String v) { mTo = v == null ? "" : v; return this; }
        public String getContent() { return mContent; }
        public RemoteSyncItem setContent(String v) { mContent = v == null ? "" : v; return this; }
        public String getContentType() { return mContentType; }
        public RemoteSyncItem setContentType(String v) { mContentType = v == null ? "" : v; return this; }
        public String getClientID() { return mClientID; }
        public RemoteSyncItem setClientID(String v) { mClientID = v == null ? "" : v; return this; }
        public long getClientTimestamp() { return mClientTimestamp; }
        public RemoteSyncItem setClientTimestamp(long v) { mClientTimestamp = v; return this; }
        public long getServerID() { return mServerID; }
        public RemoteSyncItem setServerID(long v) { mServerID = v; return this; }
        public boolean getItemDeleted() { return mItemDeleted; }
        public RemoteSyncItem setItemDeleted(boolean v) { mItemDeleted = v; return this; }
        public boolean getItemRead() { return mItemRead; }
        public RemoteSyncItem setItemRead(boolean v) { mItemRead = v; return this; }
        /** 0 IM, 2 SMS. */
        public int getItemType() { return mItemType; }
        public RemoteSyncItem setItemType(int v) { mItemType = v; return this; }
        public int getState() { return mState; }
        public RemoteSyncItem setState(int v) { mState = v; return this; }
        public int getSource() { return mSource; }
        public RemoteSyncItem setSource(int v) { mSource = v; return this; }
    }

    public static class RemoteSyncItemUpdate {
        private String mClientID = "";
        private long mServerID;
        private boolean mItemDeleted, mItemRead, mPreexists;

        public String getClientID() { return mClientID; }
        public RemoteSyncItemUpdate setClientID(String v) { mClientID = v; return this; }
        public long getServerID() { return mServerID; }
        public RemoteSyncItemUpdate setServerID(long v) { mServerID = v; return this; }
        public boolean getItemDeleted() { return mItemDeleted; }
        public RemoteSyncItemUpdate setItemDeleted(boolean v) { mItemDeleted = v; return this; }
        public boolean getItemRead() { return mItemRead; }
        public RemoteSyncItemUpdate setItemRead(boolean v) { mItemRead = v; return this; }
        public boolean getPreexists() { return mPreexists; }
        public RemoteSyncItemUpdate setPreexists(boolean v) { mPreexists = v; return this; }
    }

    public static class RemoteSyncConversationThreadItem {
        private RemoteSyncItem mLatestMessage;
        private int mUnreadMessages, mTotalMessages;

        public RemoteSyncItem getLatestMessage() { return mLatestMessage; }
        public RemoteSyncConversationThreadItem setLatestMessage(RemoteSyncItem v) { mLatestMessage = v; return this; }
        public int getUnreadMessages() { return mUnreadMessages; }
        public RemoteSyncConversationThreadItem setUnreadMessages(int v) { mUnreadMessages = v; return this; }
        public int getTotalMessages() { return mTotalMessages; }
        public RemoteSyncConversationThreadItem setTotalMessages(int v) { mTotalMessages = v; return this; }
    }

    public static final class RemoteSyncEvents {
        private RemoteSyncEvents() {
        }

        public static class SetAccountsEvent {
            private long mRequestID;
            public long getRequestID() { return mRequestID; }
            public SetAccountsEvent setRequestID(long v) { mRequestID = v; return this; }
        }

        public static class NotificationUpdateEvent {
            private final List<RemoteSyncItem> mItems = new ArrayList<>();
            private long mRevision;
            public List<RemoteSyncItem> getItemsList() { return mItems; }
            public int getItemsCount() { return mItems.size(); }
            public long getRevision() { return mRevision; }
            public NotificationUpdateEvent setRevision(long v) { mRevision = v; return this; }
        }

        public static class SyncItemsCompleteEvent {
            private long mRequestID;
            private final List<RemoteSyncItemUpdate> mItems = new ArrayList<>();
            private long mRevision;
            public long getRequestID() { return mRequestID; }
            public SyncItemsCompleteEvent setRequestID(long v) { mRequestID = v; return this; }
            public List<RemoteSyncItemUpdate> getItemsList() { return mItems; }
            public long getRevision() { return mRevision; }
            public SyncItemsCompleteEvent setRevision(long v) { mRevision = v; return this; }
        }

        public static class UpdateItemCompleteEvent {
            private long mRequestID;
            private RemoteSyncItemUpdate mDelta = new RemoteSyncItemUpdate();
            private long mRevision;
            public long getRequestID() { return mRequestID; }
            public UpdateItemCompleteEvent setRequestID(long v) { mRequestID = v; return this; }
            public RemoteSyncItemUpdate getDelta() { return mDelta; }
            public UpdateItemCompleteEvent setDelta(RemoteSyncItemUpdate v) { mDelta = v; return this; }
            public long getRevision() { return mRevision; }
            public UpdateItemCompleteEvent setRevision(long v) { mRevision = v; return this; }
        }

        public static class FetchRangeCompleteEvent {
            private long mRequestID;
            private final List<RemoteSyncItem> mItems = new ArrayList<>();
            public long getRequestID() { return mRequestID; }
            public FetchRangeCompleteEvent setRequestID(long v) { mRequestID = v; return this; }
            public List<RemoteSyncItem> getItemsList() { return mItems; }
            public int getItemsCount() { return mItems.size(); }
        }

        public static class FetchConversationsCompleteEvent {
            private long mRequestID;
            private final List<RemoteSyncConversationThreadItem> mItems = new ArrayList<>();
            public long getRequestID() { return mRequestID; }
            public FetchConversationsCompleteEvent setRequestID(long v) { mRequestID = v; return this; }
            public List<RemoteSyncConversationThreadItem> getItemsList() { return mItems; }
        }

        public static class MessageCountEvent {
            private long mRequestID;
            private int mUnread, mTotal;
            public long getRequestID() { return mRequestID; }
            public MessageCountEvent setRequestID(long v) { mRequestID = v; return this; }
            public int getUnread() { return mUnread; }
            public MessageCountEvent setUnread(int v) { mUnread = v; return this; }
            public int getTotal() { return mTotal; }
            public MessageCountEvent setTotal(int v) { mTotal = v; return this; }
        }

        public static class OnErrorEvent {
            private long mRequestID;
            private String mErrorCode = "";
            private String mErrorMessage = "";
            public long getRequestID() { return mRequestID; }
            public OnErrorEvent setRequestID(long v) { mRequestID = v; return this; }
            public String getErrorCode() { return mErrorCode; }
            public OnErrorEvent setErrorCode(String v) { mErrorCode = v; return this; }
            public String getErrorMessage() { return mErrorMessage; }
            public OnErrorEvent setErrorMessage(String v) { mErrorMessage = v; return this; }
        }

        public static class ConnectionStateEvent {
            private int mCurrentState, mPreviousState;
            /** 0 disconnected, 1 connecting, 2 connected, 3 failed. */
            public int getCurrentState() { return mCurrentState; }
            public ConnectionStateEvent setCurrentState(int v) { mCurrentState = v; return this; }
            public int getPreviousState() { return mPreviousState; }
            public ConnectionStateEvent setPreviousState(int v) { mPreviousState = v; return this; }
        }

        public static class TimestampDeltaEvent {
            private long mTimestampDelta;
            public long getTimestampDelta() { return mTimestampDelta; }
            public TimestampDeltaEvent setTimestampDelta(long v) { mTimestampDelta = v; return this; }
        }
    }
}
