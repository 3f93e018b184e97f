package com.lanvino.common.controller.collaboration.rx.impl

import com.counterpath.sdk.pb.VccsConference

/** The participants of the monitored conference and which of them is the own user. */
object ParticipantManager {
    @Volatile
    private var participants: List<VccsConference.ParticipantStatus> = emptyList()
    @Volatile
    private var ownParticipantNumber = -1

    @JvmStatic
    fun update(participants: List<VccsConference.ParticipantStatus>, ownParticipantNumber: Int) {
        this.participants = participants
        this.ownParticipantNumber = ownParticipantNumber
    }

    @JvmStatic
    fun clear() = update(emptyList(), -1)

    /** True while the own participant is a moderator of the conference. */
    @JvmStatic
    fun isCurrentUserModerator(): Boolean =
            participants.any { it.participantNumber == ownParticipantNumber && it.isModerator }
}
