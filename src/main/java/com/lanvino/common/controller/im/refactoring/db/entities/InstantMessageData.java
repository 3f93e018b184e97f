/*
 * Holds one message row and answers whether it is outgoing, incoming, local or read. A plain
 * status is looked up in the OUTGOING and INCOMING lists, while a transfer status, one with any of
 * bits 8 to 10 set, goes to the rules of FileTransferExtensions, which read getStatus through
 * ITransferStatus. The unread and unfinished status lists come from that Kotlin file and are
 * turned into arrays of decimal strings. Equality and hashing follow the id once it is set, and
 * the builder fills one object in place.
 */
package com.lanvino.common.controller.im.refactoring.db.entities;

import android.support.annotation.Nullable;

import java.util.Arrays;
import java.util.List;

/**
 * One row of the Messages table. Plain statuses: 1 pending, 2 sent, 3/4/5 other outgoing, 6 failed,
 * 10 incoming unread, 11 incoming read, 12 collaboration incoming, 20 local event. File transfers
 * carry a kind in the high bits and a state in the low byte (see FileTransferExtensions.kt).
 */
public class InstantMessageData implements ITransferStatus {
    /**
     * These lists apply only to plain statuses; 20 is in neither, so a local event is neither
     * outgoing nor incoming.
     */
    private static final List<Integer> OUTGOING = Arrays.asList(1, 2, 3, 4, 5, 6);
    private static final List<Integer> INCOMING = Arrays.asList(10, 11, 12);

    /**
     * Null until the row is stored.
     */
    @Nullable
    private Long mId;
    private long mConversationId;
    private long mTime;
    private long mModTime;
    private int mStatus;
    private String mMessage;
    private String mExternalId;
    private String mXmppThreadId;
    private long mSyncRev;
    private long mServerId;
    private boolean mDeleted;
    private int mError;
    private String mRemoteAddress;
    private int mFileTransferState;
    private String mFilePath;
    private long mFileSize;
    /**
     * Starts true, and the builder has no setter for it, so every built message is marked for
     * sync.
     */
    private boolean mSyncMe = true;

    public InstantMessageData() {
    }

    /** Statuses of messages not read yet: plain incoming and collaboration ones, and unread transfers. */
    public static String[] getUnread() {
        // Example: 10 and 12, then for kinds 0x100, 0x300 and 0x400 the states 0x0A and 0x11,
        // giving "10", "12", "266", "273", "778", "785", "1034" and "1041".
        return toStrings(FileTransferExtensionsKt.UNREAD_STATUSES);
    }

    /** Statuses of file transfers that have not come to an end. */
    public static String[] getUnfinishedFT() {
        // Three kinds times four states give twelve statuses, e.g. 0x301 (769) is a file being
        // sent.
        return toStrings(FileTransferExtensionsKt.UNFINISHED_STATUSES);
    }

    private static String[] toStrings(List<Integer> statuses) {
        String[] result = new String[statuses.size()];
        for (int i = 0; i < result.length; i++) {
            // Each status becomes its decimal text in list order, e.g. 1041 becomes "1041".
            result[i] = String.valueOf(statuses.get(i));
        }
        return result;
    }

    public boolean isOutgoing() {
        // A transfer is outgoing when its state byte is below 0x0A, e.g. 0x402 (1026), a sent
        // image; a plain status must be 1 to 6.
        return FileTransferExtensionsKt.isTransfer(this) ? FileTransferExtensionsKt.isOutgoingFT(this) : OUTGOING.contains(mStatus);
    }

    public boolean isIncoming() {
        // For a transfer this is the exact negation of isOutgoing, so every transfer is one or the
        // other; plain 20 is neither.
        return FileTransferExtensionsKt.isTransfer(this) ? !FileTransferExtensionsKt.isOutgoingFT(this) : INCOMING.contains(mStatus);
    }

    public boolean isLocal() {
        // Only plain 20 matches; every transfer status is at least 0x100, so it never equals 20.
        return mStatus == 20;
    }

    public boolean isRead() {
        // Anything outside UNREAD_STATUSES reads as read: outgoing messages, local events, plain
        // 11 and an offer already seen such as 0x40B; plain 12 reads as unread.
        return !FileTransferExtensionsKt.UNREAD_STATUSES.contains(mStatus);
    }

    @Nullable
    public Long getId() { return mId; }
    public void setId(@Nullable Long id) { mId = id; }
    /** Boxed: remote sync reads it as a nullable value. */
    public Long getConversationId() { return mConversationId; }
    public void setConversationId(long conversationId) { mConversationId = conversationId; }
    public long getTime() { return mTime; }
    public void setTime(long time) { mTime = time; }
    public long getModTime() { return mModTime; }
    public void setModTime(long modTime) { mModTime = modTime; }
    public int getStatus() { return mStatus; }
    public void setStatus(int status) { mStatus = status; }
    public String getMessage() { return mMessage; }
    public void setMessage(String message) { mMessage = message; }
    public String getExternalId() { return mExternalId; }
    public void setExternalId(String externalId) { mExternalId = externalId; }
    public String getXmppThreadId() { return mXmppThreadId; }
    public void setXmppThreadId(String xmppThreadId) { mXmppThreadId = xmppThreadId; }
    public long getSyncRev() { return mSyncRev; }
    public void setSyncRev(long syncRev) { mSyncRev = syncRev; }
    public long getServerId() { return mServerId; }
    public void setServerId(long serverId) { mServerId = serverId; }
    public boolean getDeleted() { return mDeleted; }
    public void setDeleted(boolean deleted) { mDeleted = deleted; }
    public int getError() { return mError; }
    public void setError(int error) { mError = error; }
    public String getRemoteAddress() { return mRemoteAddress; }
    public void setRemoteAddress(String remoteAddress) { mRemoteAddress = remoteAddress; }
    public int getFileTransferState() { return mFileTransferState; }
    public void setFileTransferState(int fileTransferState) { mFileTransferState = fileTransferState; }
    public String getFilePath() { return mFilePath; }
    public void setFilePath(String filePath) { mFilePath = filePath; }
    public long getFileSize() { return mFileSize; }
    public void setFileSize(long fileSize) { mFileSize = fileSize; }
    public boolean isSyncMe() { return mSyncMe; }
    public void setSyncMe(boolean syncMe) { mSyncMe = syncMe; }

    /** Stored rows are equal by id; objects not yet stored only to themselves. */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // A null id makes this false for every object but this same instance.
        return o instanceof InstantMessageData && mId != null && mId.equals(((InstantMessageData) o).mId);
    }

    @Override
    public int hashCode() {
        // The hash switches from the identity hash to that of the id once setId runs, so the hash
        // changes at that point.
        return mId != null ? mId.hashCode() : System.identityHashCode(this);
    }

    @Override
    public String toString() {
        return "InstantMessageData{id=" + mId + ", conversationId=" + mConversationId + ", status=" + mStatus + ", time=" + mTime + "}";
    }

    public static class InstantMessageDataBuilder {
        /**
         * The builder has no setter for id or syncMe, so a built message starts with a null id and
         * syncMe true; createInstantMessageData returns this same instance each time.
         */
        private final InstantMessageData mData = new InstantMessageData();

        public InstantMessageDataBuilder setConversationId(long conversationId) { mData.mConversationId = conversationId; return this; }
        public InstantMessageDataBuilder setTime(long time) { mData.mTime = time; return this; }
        public InstantMessageDataBuilder setModTime(long modTime) { mData.mModTime = modTime; return this; }
        public InstantMessageDataBuilder setStatus(int status) { mData.mStatus = status; return this; }
        public InstantMessageDataBuilder setMessage(String message) { mData.mMessage = message; return this; }
        public InstantMessageDataBuilder setExternalId(String externalId) { mData.mExternalId = externalId; return this; }
        public InstantMessageDataBuilder setXmppThreadId(String xmppThreadId) { mData.mXmppThreadId = xmppThreadId; return this; }
        public InstantMessageDataBuilder setSyncRev(long syncRev) { mData.mSyncRev = syncRev; return this; }
        public InstantMessageDataBuilder setServerId(long serverId) { mData.mServerId = serverId; return this; }
        public InstantMessageDataBuilder setDeleted(boolean deleted) { mData.mDeleted = deleted; return this; }
        public InstantMessageDataBuilder setError(int error) { mData.mError = error; return this; }
        public InstantMessageDataBuilder setRemoteAddress(String remoteAddress) { mData.mRemoteAddress = remoteAddress; return this; }
        public InstantMessageDataBuilder setFileTransferState(int fileTransferState) { mData.mFileTransferState = fileTransferState; return this; }
        public InstantMessageDataBuilder setFilePath(String filePath) { mData.mFilePath = filePath; return this; }
        public InstantMessageDataBuilder setFileSize(long fileSize) { mData.mFileSize = fileSize; return this; }

        public InstantMessageData createInstantMessageData() {
            return mData;
        }
    }
}
