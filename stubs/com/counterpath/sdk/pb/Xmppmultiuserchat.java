/** Stand-in for the CounterPath SDK (com.counterpath.sdk, not served by any registry): group chat (MUC) messages. */
package com.counterpath.sdk.pb;

import java.util.ArrayList;
import java.util.List;

public final class Xmppmultiuserchat {
    private Xmppmultiuserchat() {
    }

    public static class RoomBookmark {
        private final com.counterpath.sdk.pb.nano.Xmppmultiuserchat.RoomBookmark mNano;

        public RoomBookmark(com.counterpath.sdk.pb.nano.Xmppmultiuserchat.RoomBookmark nano) {
            mNano = nano;
        }

        public boolean getAutojoin() { return mNano.autojoin; }
        public String getJid() { return mNano.jid; }
        public String getName() { return mNano.name; }
    }

    public static class XmppDataForm {
        public static class Field {
            private String mLabel = "";
            private String mName = "";
            private boolean mRequired;
            private int mType;
            private final List<String> mValues = new ArrayList<>();

            public String getLabel() { return mLabel; }
            public Field setLabel(String v) { mLabel = v; return this; }
            public String getName() { return mName; }
            public Field setName(String v) { mName = v; return this; }
            public boolean getRequired() { return mRequired; }
            public Field setRequired(boolean v) { mRequired = v; return this; }
            public int getType() { return mType; }
            public Field setType(int v) { mType = v; return this; }
            public List<String> getValues() { return mValues; }
            public Field addValues(String v) { mValues.add(v); return this; }
        }

        private final List<Field> mFields = new ArrayList<>();

        public List<Field> getFields() { return mFields; }
        public XmppDataForm addFields(Field v) { mFields.add(v); return this; }

        public String value(String name) {
            for (Field f : mFields) {
                if (f.getName().equals(name) && !f.getValues().isEmpty()) {
                    return f.getValues().get(0);
                }
            }
            return null;
        }
    }

    public static class RoomState {
        private String mName = "";
        private String mDescription = "";
        private String mCreation = "";
        private boolean mIsPublic;
        private boolean mIsPersistent;

        public String getName() { return mName; }
        public RoomState setName(String v) { mName = v; return this; }
        public String getDescription() { return mDescription; }
        public RoomState setDescription(String v) { mDescription = v; return this; }
        /** yyyy-MM-ddTHH:mm:ssZ */
        public String getCreation() { return mCreation; }
        public RoomState setCreation(String v) { mCreation = v; return this; }
        public boolean isPublic() { return mIsPublic; }
        public RoomState setIsPublic(boolean v) { mIsPublic = v; return this; }
        public boolean isPersistent() { return mIsPersistent; }
        public RoomState setIsPersistent(boolean v) { mIsPersistent = v; return this; }
    }

    public static class RoomListItem {
        private String mName = "";
        private String mJid = "";

        public String getName() { return mName; }
        public RoomListItem setName(String v) { mName = v; return this; }
        public String getJid() { return mJid; }
        public RoomListItem setJid(String v) { mJid = v; return this; }
    }

    public static class ListItem {
        private String mJid = "";
        private String mNick = "";
        private String mReason = "";
        private int mAffiliation;
        private int mRole;

        public String getJid() { return mJid; }
        public ListItem setJid(String v) { mJid = v; return this; }
        public String getNick() { return mNick; }
        public ListItem setNick(String v) { mNick = v; return this; }
        public String getReason() { return mReason; }
        public ListItem setReason(String v) { mReason = v; return this; }
        /** 1 owner, 3 member. */
        public int getAffiliation() { return mAffiliation; }
        public ListItem setAffiliation(int v) { mAffiliation = v; return this; }
        /** 1 moderator, 2 participant. */
        public int getRole() { return mRole; }
        public ListItem setRole(int v) { mRole = v; return this; }
    }

    public static class ParticipantState {
        private String mJid = "";
        private boolean mIsOwner;

        public String getJid() { return mJid; }
        public ParticipantState setJid(String v) { mJid = v; return this; }
        public boolean isOwner() { return mIsOwner; }
        public ParticipantState setIsOwner(boolean v) { mIsOwner = v; return this; }

        @Override
        public String toString() { return mJid + (mIsOwner ? " (owner)" : ""); }
    }

    public static final class XmppMultiUserChatEvents {
        private XmppMultiUserChatEvents() {
        }

        public static class ServiceAvailabilityEvent {
            private String mService = "";
            public String getService() { return mService; }
            public ServiceAvailabilityEvent setService(String v) { mService = v; return this; }
        }

        public static class RoomBookmarksReceivedEvent {
            private final List<RoomBookmark> mBookmarks = new ArrayList<>();
            public List<RoomBookmark> getBookmarksList() { return mBookmarks; }
        }

        public static class RoomListRetrievedEvent {
            private final List<RoomListItem> mRooms = new ArrayList<>();
            public List<RoomListItem> getRoomsList() { return mRooms; }
        }

        public static class Configurations {
            private String mInstructions = "";
            public String getInstructions() { return mInstructions; }
            public Configurations setInstructions(String v) { mInstructions = v; return this; }
        }

        public static class MultiUserChatConfigurationRequestedEvent {
            private final Configurations mConfigurations = new Configurations();
            private XmppDataForm mXmppDataForm = new XmppDataForm();
            public Configurations getConfigurations() { return mConfigurations; }
            public XmppDataForm getXmppDataForm() { return mXmppDataForm; }
            public MultiUserChatConfigurationRequestedEvent setXmppDataForm(XmppDataForm v) { mXmppDataForm = v; return this; }
        }

        public static class MultiUserChatRoomStateChangedEvent {
            private RoomState mState = new RoomState();
            public RoomState getState() { return mState; }
            public MultiUserChatRoomStateChangedEvent setState(RoomState v) { mState = v; return this; }
        }

        public static class MultiUserChatReadyEvent {
            private String mRoom = "";
            private boolean mIsNewRoom;
            public String getRoom() { return mRoom; }
            public MultiUserChatReadyEvent setRoom(String v) { mRoom = v; return this; }
            public boolean isNewRoom() { return mIsNewRoom; }
            public MultiUserChatReadyEvent setIsNewRoom(boolean v) { mIsNewRoom = v; return this; }
        }

        public static class SendMessageSuccessEvent {
            private int mMessage;
            private String mMessageId = "";
            /** The id that sendMessage returned. */
            public int getMessage() { return mMessage; }
            public SendMessageSuccessEvent setMessage(int v) { mMessage = v; return this; }
            public String getMessageId() { return mMessageId; }
            public SendMessageSuccessEvent setMessageId(String v) { mMessageId = v; return this; }
        }

        public static class SendMessageFailureEvent {
            private int mMessage;
            public int getMessage() { return mMessage; }
            public SendMessageFailureEvent setMessage(int v) { mMessage = v; return this; }
        }

        public static class MultiUserChatNewMessageEvent {
            private String mMessageId = "";
            private String mNickname = "";
            private String mPlain = "";
            private String mHtml = "";
            private long mTimestamp;
            public String getMessageId() { return mMessageId; }
            public MultiUserChatNewMessageEvent setMessageId(String v) { mMessageId = v; return this; }
            public String getNickname() { return mNickname; }
            public MultiUserChatNewMessageEvent setNickname(String v) { mNickname = v; return this; }
            public String getPlain() { return mPlain; }
            public MultiUserChatNewMessageEvent setPlain(String v) { mPlain = v; return this; }
            public String getHtml() { return mHtml; }
            public MultiUserChatNewMessageEvent setHtml(String v) { mHtml = v; return this; }
            /** Seconds. */
            public long getTimestamp() { return mTimestamp; }
            public MultiUserChatNewMessageEvent setTimestamp(long v) { mTimestamp = v; return this; }
        }

        public static class MultiUserChatErrorEvent {
            private String mError = "";
            public String getError() { return mError; }
            public MultiUserChatErrorEvent setError(String v) { mError = v; return this; }
        }

        public static class MultiUserChatInvitationDeclinedEvent {
            private String mJid = "";
            public String getJid() { return mJid; }
            public MultiUserChatInvitationDeclinedEvent setJid(String v) { mJid = v; return this; }
        }

        public static class MultiUserChatInvitationReceivedEvent {
            private String mRoom = "";
            private String mJid = "";
            private String mReason = "";
            private long mTimeStamp;
            private long mMillisecond;
            public String getRoom() { return mRoom; }
            public MultiUserChatInvitationReceivedEvent setRoom(String v) { mRoom = v; return this; }
            /** The inviter. */
            public String getJid() { return mJid; }
            public MultiUserChatInvitationReceivedEvent setJid(String v) { mJid = v; return this; }
            public String getReason() { return mReason; }
            public MultiUserChatInvitationReceivedEvent setReason(String v) { mReason = v; return this; }
            /** Whole seconds; getMillisecond gives the rest. */
            public long getTimeStamp() { return mTimeStamp; }
            public MultiUserChatInvitationReceivedEvent setTimeStamp(long v) { mTimeStamp = v; return this; }
            public long getMillisecond() { return mMillisecond; }
            public MultiUserChatInvitationReceivedEvent setMillisecond(long v) { mMillisecond = v; return this; }
        }

        public static class ParticipantAddedEvent {
            private String mNickname = "";
            private ParticipantState mState = new ParticipantState();
            public String getNickname() { return mNickname; }
            public ParticipantAddedEvent setNickname(String v) { mNickname = v; return this; }
            public ParticipantState getState() { return mState; }
            public ParticipantAddedEvent setState(ParticipantState v) { mState = v; return this; }
        }

        public static class ParticipantUpdatedEvent {
            private String mNickname = "";
            private ParticipantState mState = new ParticipantState();
            public String getNickname() { return mNickname; }
            public ParticipantUpdatedEvent setNickname(String v) { mNickname = v; return this; }
            public ParticipantState getState() { return mState; }
            public ParticipantUpdatedEvent setState(ParticipantState v) { mState = v; return this; }
        }

        public static class ParticipantRemovedEvent {
            private String mNickname = "";
            public String getNickname() { return mNickname; }
            public ParticipantRemovedEvent setNickname(String v) { mNickname = v; return this; }
        }

        public static class ParticipantSelfUpdatedEvent {
        }

        public static class ParticipantChatStateEvent {
        }

        public static class MultiUserChatSubjectChangedEvent {
        }

        public static class MultiUserChatListRequestedEvent {
            private int mType;
            private final List<ListItem> mItems = new ArrayList<>();
            /** 3 member list. */
            public int getXmppMultiUserChatListType() { return mType; }
            public MultiUserChatListRequestedEvent setXmppMultiUserChatListType(int v) { mType = v; return this; }
            public List<ListItem> getConfigurationsListItemsList() { return mItems; }
        }

        public static class LocalUserLeftEvent {
            private String mReason = "";
            public String getReason() { return mReason; }
            public LocalUserLeftEvent setReason(String v) { mReason = v; return this; }
        }
    }
}
