/*
 * Holds one conversation row in memory and sorts its numeric type into the IM, SMS and group
 * families. The type arrays hold strings: the static getters hand out copies of them, and the
 * instance checks turn mType into a string to look it up in the same arrays. The builder fills one
 * fresh object field by field. Equality and hashing follow the id once the row has one, so the
 * hash code of an object changes when setId gives it an id.
 */
package com.lanvino.common.controller.im.refactoring.db.entities;

import android.support.annotation.Nullable;

import java.util.Arrays;

/**
 * One row of the Conversations table. Types: 1 XMPP, 2 SIP IM, 11 XMPP group, 12 SIP group,
 * 3/13 SMS, 4 SMS API, 14 collaboration.
 */
public class ImConversationData {
    /**
     * Strings, not ints: isImType looks up String.valueOf(mType), so type 11 is found as "11".
     */
    private static final String[] IM_TYPES = {"2", "1", "12", "11"};
    /**
     * Type 4 is listed here too, so a type 4 conversation passes both isSMSType and isSMSApiType.
     */
    private static final String[] SMS_TYPES = {"3", "13", "4"};
    private static final String[] COLLAB_TYPES = {"14"};

    /**
     * Null until the row is stored; equals and hashCode behave differently on either side of that.
     */
    @Nullable
    private Long mId;
    private String mParticipants;
    private String mRemoteKey;
    private int mType;
    private String mAccountId;
    private long mContactId;
    private boolean mDeleted;
    private String mDisplayName;
    private long mModTime;
    /**
     * Starts true, and the builder has no setter for it, so every built object is marked for sync
     * until setSyncMe changes it.
     */
    private boolean mSyncMe = true;

    public ImConversationData() {
    }

    /** Conversation types counted as IM. */
    public static String[] isIM() {
        // The clone gives each caller its own array, so writing into it cannot change IM_TYPES,
        // which isImType reads.
        return IM_TYPES.clone();
    }

    /** Conversation types counted as SMS. */
    public static String[] isSMS() {
        return SMS_TYPES.clone();
    }

    /** Conversation types counted as collaboration chats. */
    public static String[] isCollab() {
        return COLLAB_TYPES.clone();
    }

    @Nullable
    public Long getId() { return mId; }
    public void setId(@Nullable Long id) { mId = id; }
    public String getParticipants() { return mParticipants; }
    public void setParticipants(String participants) { mParticipants = participants; }
    public String getRemoteKey() { return mRemoteKey; }
    public void setRemoteKey(String remoteKey) { mRemoteKey = remoteKey; }
    public int getType() { return mType; }
    public void setType(int type) { mType = type; }
    public String getAccountId() { return mAccountId; }
    public void setAccountId(String accountId) { mAccountId = accountId; }
    public long getContactId() { return mContactId; }
    public void setContactId(long contactId) { mContactId = contactId; }
    public boolean isDeleted() { return mDeleted; }
    public void setDeleted(boolean deleted) { mDeleted = deleted; }
    public String getDisplayName() { return mDisplayName; }
    public void setDisplayName(String displayName) { mDisplayName = displayName; }
    public long getModTime() { return mModTime; }
    public void setModTime(long modTime) { mModTime = modTime; }
    public boolean isSyncMe() { return mSyncMe; }
    public void setSyncMe(boolean syncMe) { mSyncMe = syncMe; }

    public boolean isGroupChat() {
        // Both group types, 11 and 12, are also in IM_TYPES, so a group chat passes isImType as
        // well.
        return mType == 11 || mType == 12;
    }

    public boolean isImType() {
        // Example: type 12 becomes "12", which is in IM_TYPES, so true; type 3 becomes "3", which
        // is not, so false.
        return Arrays.asList(IM_TYPES).contains(String.valueOf(mType));
    }

    public boolean isSMSType() {
        return Arrays.asList(SMS_TYPES).contains(String.valueOf(mType));
    }

    public boolean isSMSApiType() {
        return mType == 4;
    }

    /** Stored rows are equal by id; objects not yet stored only to themselves. */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // With a null id this is false even against another unstored object with the same fields;
        // only the same instance is equal.
        return o instanceof ImConversationData && mId != null && mId.equals(((ImConversationData) o).mId);
    }

    @Override
    public int hashCode() {
        // The identity hash fits the identity-only equality of unstored objects; after setId the
        // hash becomes that of the id.
        return mId != null ? mId.hashCode() : System.identityHashCode(this);
    }

    @Override
    public String toString() {
        return "ImConversationData{id=" + mId + ", type=" + mType + ", remoteKey=" + mRemoteKey + ", modTime=" + mModTime + "}";
    }

    public static class ImConversationDataBuilder {
        /**
         * Setters write straight into this one object, and createImConversationData returns that
         * same instance each time, so later builder calls change an object already handed out.
         */
        private final ImConversationData mData = new ImConversationData();

        public ImConversationDataBuilder setParticipants(String participants) { mData.mParticipants = participants; return this; }
        public ImConversationDataBuilder setRemoteKey(String remoteKey) { mData.mRemoteKey = remoteKey; return this; }
        public ImConversationDataBuilder setType(int type) { mData.mType = type; return this; }
        public ImConversationDataBuilder setAccountId(String accountId) { mData.mAccountId = accountId; return this; }
        public ImConversationDataBuilder setContactId(long contactId) { mData.mContactId = contactId; return this; }
        public ImConversationDataBuilder setDeleted(boolean deleted) { mData.mDeleted = deleted; return this; }
        public ImConversationDataBuilder setDisplayName(String displayName) { mData.mDisplayName = displayName; return this; }
        public ImConversationDataBuilder setModTime(long modTime) { mData.mModTime = modTime; return this; }

        public ImConversationData createImConversationData() {
            return mData;
        }
    }
}
