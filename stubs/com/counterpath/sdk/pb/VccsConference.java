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
}
