package com.lanvino.common.controller.collaboration;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import com.lanvino.common.controller.collaboration.rx.api.ReactiveCollabApi;
import com.lanvino.common.controller.collaboration.utils.CollabXmppChatInfo;
import com.lanvino.common.controller.collaboration.utils.ScreenShareConfig;
import com.lanvino.common.controller.collaboration.utils.SimpleVccsConference;
import com.lanvino.common.controller.im.refactoring.db.entities.ImConversationData;
import com.lanvino.common.sdkwrapper.CallData;
import com.counterpath.sdk.SipVccsAccountApi;
import com.counterpath.sdk.pb.VccsConference;

/**
 * Interface with available actions to manage and start a VCCS conference.
 */

public interface ICollaborationActions {

    /**
     * Error sentinel one above Integer.MIN_VALUE, so it stays distinct from that value. The
     * PART_CAPABILITY_* values below are distinct powers of two, so they combine as a bitmask. For
     * example, BRIA | VIDEO = 1 | 4 = 5.
     */
    int K_ERROR = Integer.MIN_VALUE +1;


    /**
     * Participant can call
     */
    int PART_CAPABILITY_CALL = 2;
    /**
     * Participant sends or may send video
     */
    int PART_CAPABILITY_VIDEO = 4;
    /**
     * Participant is sharing
     */
    int PART_CAPABILITY_SHARE = 8;
    /**
     * Participant has a chat client open
     */
    int PART_CAPABILITY_CHAT = 16;
    /**
     * Participant is Bria
     */
    int PART_CAPABILITY_BRIA = 1;

    /**
     * Conference added
     */
    int CONFERENCE_CHANGE_TYPE_ADD = ICollaborationActions.PARTICIPANT_CHANGE_TYPE_ADD;
    /**
     * Conference updated
     */
    int CONFERENCE_CHANGE_TYPE_UPDATE = ICollaborationActions.PARTICIPANT_CHANGE_TYPE_UPDATE;
    /**
     * Conferences reported
     */
    int CONFERENCE_CHANGE_TYPE_QUERY = ICollaborationActions.PARTICIPANT_CHANGE_TYPE_QUERY;

    /**
     * Participant joined a conference
     */
    int PARTICIPANT_CHANGE_TYPE_ADD = 0;

    /**
     * Participant updated. CONFERENCE_CHANGE_TYPE_UPDATE is defined as this value, so both sets of
     * change types share the numbers 0 to 2.
     */
    int PARTICIPANT_CHANGE_TYPE_UPDATE = 1;

    /**
     * Participants reported. CONFERENCE_CHANGE_TYPE_QUERY is defined as this value.
     */
    int PARTICIPANT_CHANGE_TYPE_QUERY = 2;

    /**
     * The participant is using an unknown client
     */
    int PARTICIPANT_TYPE_UNKNOWN = 0;

    /**
     * The participant joined via phone
     */
    int PARTICIPANT_TYPE_DIAL_IN = 1;

    /**
     * The participant joined via web
     */
    int PARTICIPANT_TYPE_WEB = 2;

    /**
     * The participant is a Bria desktop
     */
    int PARTICIPANT_TYPE_BRIA_DESKTOP = 3;

    /**
     * The participant is a Bria mobile
     */
    int PARTICIPANT_TYPE_BRIA_MOBILE = 4;

    /**
     * The participant is a Bria tablet
     */
    int PARTICIPANT_TYPE_BRIA_TABLET = 5;

    /**
     * When this is false, the call listener in the controller ignores new and ended calls.
     */
    boolean isCollabAvailable();

    boolean isMuteAllParticipants();

    boolean isLockBridgeMute();

    boolean hasVccsConnection();

    boolean isConferenceCall(@NonNull CallData callData);

    /**
     * Matches by call id only. The overload above takes the full call data.
     */
    boolean isConferenceCall(int callId);
    /**
     * Return null if current call is not a conference call or there is none.
     */
    @Nullable
    CallData getConferenceCall();

    int getVideoLayout();

    boolean isConferenceLocked();

    boolean isConferenceLive();

    void setMuteAllParticipant(boolean bMute);

    void setRecordingCall(boolean recordCall);

    boolean isNetworkMuted();

    boolean networkMute(boolean bMute);

    boolean getNetworkRecordingStatus();

    void setNetworkRecording(boolean recordCall);

    /**
     * partId identifies the participant, as in kickParticipant, setVideoFloor and
     * setScreenSharePresenter.
     */
    void muteParticipant(boolean bMute, int partId);

    void kickParticipant(int partId);

    void sendPinAuthentication(String pin);

    void setLockBridgeMute(boolean bLock);

    void setLockConference(boolean bLock);

    void setVideoFloor(int partId);

    void setVideoLayout(VccsConference.VideoLayout layout);

    void setScreenSharePresenter(int partId);

    void fetchConferenceInvite();

    void fetchConferenceInviteFromChat(ImConversationData convData);

    boolean hasAssignedVideoFloor();

    boolean startCollaboration(Uri imData);

    @Nullable
    ScreenShareConfig GetScreenShareConfig();

    /**
     * Both the link and the result may be null.
     */
    @Nullable
    SipVccsAccountApi.CrackVCCSURLResult parseLink(@Nullable String link);

    boolean equalsVccsLink(String sLink);

    @Nullable
    SimpleVccsConference getMonitoredConference();

    @Nullable
    CollabXmppChatInfo getConferenceChatInfo();

    void startHostFromChat(ImConversationData conversationData);

    SparseArray<VccsConference.OnVoiceActivityChanged> getVoiceActivityChangeList();

    boolean hasConferenceCall();

    boolean isChimeActive();

    void setChime(boolean enable);

    /**
     * Reactive view of these actions. It is never null.
     */
    @NonNull
    ReactiveCollabApi rx();

    boolean leaveConference();

    @Nullable
    String getScreenshareUrl();

    boolean isAlternativeScreenshareAvailable();

    boolean isScreenshareActive();
}
