package com.lanvino.common.controller.collaboration.rx.impl

import com.counterpath.sdk.pb.VccsConference
import com.lanvino.common.controller.collaboration.rx.rxlisteners.ConferenceListenerCompletable

/**
 * Completes once a participant list shows the video floor where it was asked for: on
 * [participantId], or on nobody when it is -1; a list that does not fails the request.
 */
internal class VideoFloorCompletableListener(accountId: Int, conferenceId: Int, val participantId: Int)
    : ConferenceListenerCompletable(accountId, conferenceId) {

    override fun onParticipantListUpdated(accountId: Int, event: VccsConference.OnParticipantListUpdated): Int =
            if (accountId != this.accountId) 0
            else reactToCompletableSuccess(event, "Missing event: ParticipantListUpdated", ParticipantListUpdatedAction(this))
}

/** A participant that is in the call (call status set). */
internal object FirstInCallParticipantFilter : io.reactivex.functions.Predicate<VccsConference.ParticipantStatus> {
    override fun test(p: VccsConference.ParticipantStatus) = p.callStatus != 0
}

/** A participant with a number the bridge gave out. */
internal object SecondInCallParticipantFilter : io.reactivex.functions.Predicate<VccsConference.ParticipantStatus> {
    override fun test(p: VccsConference.ParticipantStatus) = p.participantNumber > 0
}

/** Participant number and whether it holds the video floor. */
internal data class InCallParticipant(val participantNumber: Int, val hasFloor: Boolean)

internal object InCallParticipantMapper : io.reactivex.functions.Function<VccsConference.ParticipantStatus, InCallParticipant> {
    override fun apply(p: VccsConference.ParticipantStatus) = InCallParticipant(p.participantNumber, p.hasFloor)
}

internal object MappedInCallParticipantFilter : io.reactivex.functions.Predicate<InCallParticipant> {
    override fun test(p: InCallParticipant) = p.participantNumber > 0
}

/** A participant holding the floor. */
internal object VideoFloorChangedFilter : io.reactivex.functions.Predicate<InCallParticipant> {
    override fun test(p: InCallParticipant) = p.hasFloor
}

/** The participant asked for, holding the floor. */
internal class VideoFloorChangedPredicate(private val action: ParticipantListUpdatedAction) : io.reactivex.functions.Predicate<InCallParticipant> {
    override fun test(p: InCallParticipant) = p.hasFloor && p.participantNumber == action.listener.participantId
}
