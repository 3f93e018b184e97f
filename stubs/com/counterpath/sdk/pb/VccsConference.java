/** Stand-in for the CounterPath SDK (com.counterpath.sdk, not served by any registry): VCCS conference messages. */
package com.counterpath.sdk.pb;

import java.util.ArrayList;
import java.util.List;

public final class VccsConference {
    private VccsConference() {
    }

    public enum VideoLayout {
        VideoLayout_Grid,
        VideoLayout_Focus,
        VideoLayout_Tour
    }

    public static class OnVoiceActivityChanged {
        private int mParticipantNumber;
        private boolean mIsTalking;

        public int getParticipantNumber() { return mParticipantNumber; }
        public OnVoiceActivityChanged setParticipantNumber(int v) { mParticipantNumber = v; return this; }
        public boolean getIsTalking() { return mIsTalking; }
        public OnVoiceActivityChanged setIsTalking(boolean v) { mIsTalking = v; return this; }
    }

    public static class ParticipantStatus {
        private int mParticipantNumber;
        private int mCallStatus;
        private boolean mHasFloor;

        public int getParticipantNumber() { return mParticipantNumber; }
        public ParticipantStatus setParticipantNumber(int v) { mParticipantNumber = v; return this; }
        public int getCallStatus() { return mCallStatus; }
        public ParticipantStatus setCallStatus(int v) { mCallStatus = v; return this; }
        public boolean getHasFloor() { return mHasFloor; }
        public ParticipantStatus setHasFloor(boolean v) { mHasFloor = v; return this; }
        private String mDisplayName = "";
        private String mSipAddress = "";
        public String getDisplayName() { return mDisplayName; }
        public ParticipantStatus setDisplayName(String v) { mDisplayName = v; return this; }
        public String getSipAddress() { return mSipAddress; }
        public ParticipantStatus setSipAddress(String v) { mSipAddress = v; return this; }
        private boolean mIsModerator;
        public boolean getIsModerator() { return mIsModerator; }
        public ParticipantStatus setIsModerator(boolean v) { mIsModerator = v; return this; }
    }

    public static class ParticipantListUpdatedEvent {
        private final List<ParticipantStatus> mParticipants = new ArrayList<>();

        public List<ParticipantStatus> getParticipantListUpdatedEvent() { return mParticipants; }
    }

    public static class OnParticipantListUpdated {
        private ParticipantListUpdatedEvent mEvent = new ParticipantListUpdatedEvent();

        public ParticipantListUpdatedEvent getParticipantListUpdatedEvent() { return mEvent; }
        public OnParticipantListUpdated setParticipantListUpdatedEvent(ParticipantListUpdatedEvent v) { mEvent = v; return this; }
    }

    public static class OnSubscribe {
        private int mConferenceHandle;
        private int mParticipantNumber;

        /** The own participant's number in the conference. */
        public int getParticipantNumber() { return mParticipantNumber; }
        public OnSubscribe setParticipantNumber(int v) { mParticipantNumber = v; return this; }

        public int getConferenceHandle() { return mConferenceHandle; }
        public OnSubscribe setConferenceHandle(int v) { mConferenceHandle = v; return this; }
    }

    public static class OnError {
        private int mConferenceHandle;
        private String mReason = "";

        public int getConferenceHandle() { return mConferenceHandle; }
        public OnError setConferenceHandle(int v) { mConferenceHandle = v; return this; }
        public String getReason() { return mReason; }
        public OnError setReason(String v) { mReason = v; return this; }
    }

    public static class OnConferenceDetails {
        private int mConferenceHandle;
        private String mTitle = "";
        private String mBridgeSip = "";
        private boolean mLocked;
        private boolean mLive;

        public int getConferenceHandle() { return mConferenceHandle; }
        public OnConferenceDetails setConferenceHandle(int v) { mConferenceHandle = v; return this; }
        public String getTitle() { return mTitle; }
        public OnConferenceDetails setTitle(String v) { mTitle = v; return this; }
        public String getBridgeSip() { return mBridgeSip; }
        public OnConferenceDetails setBridgeSip(String v) { mBridgeSip = v; return this; }
        public boolean getLocked() { return mLocked; }
        public OnConferenceDetails setLocked(boolean v) { mLocked = v; return this; }
        public boolean getLive() { return mLive; }
        public OnConferenceDetails setLive(boolean v) { mLive = v; return this; }
    }

    public static class OnXmppAccountInfo {
        private int mConferenceHandle;
        private String mRoomJid = "";

        public int getConferenceHandle() { return mConferenceHandle; }
        public OnXmppAccountInfo setConferenceHandle(int v) { mConferenceHandle = v; return this; }
        public String getRoomJid() { return mRoomJid; }
        public OnXmppAccountInfo setRoomJid(String v) { mRoomJid = v; return this; }
    }
}
