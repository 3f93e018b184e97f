/*
 * Reacts to a participant list update by checking that the video floor matches the listener's
 * participantId. It narrows the participants through the in-call filters and mapper, then counts
 * matches. An IllegalStateException is thrown when the count is wrong.
 */
package com.lanvino.common.controller.collaboration.rx.impl

import com.counterpath.sdk.pb.VccsConference

import io.reactivex.Observable

internal class ParticipantListUpdatedAction(
        val listener: VideoFloorCompletableListener
) : (@JvmSuppressWildcards VccsConference.OnParticipantListUpdated) -> Unit {

    override fun invoke(it: VccsConference.OnParticipantListUpdated) {
        with(it.participantListUpdatedEvent) {
            with(Observable.fromIterable(participantListUpdatedEvent)
                    .filter(FirstInCallParticipantFilter)
                    .filter(SecondInCallParticipantFilter)
                    .map(InCallParticipantMapper)
                    .filter(MappedInCallParticipantFilter)) {
                // When participantId is -1, no participant may pass VideoFloorChangedFilter.
                // Otherwise exactly one must pass VideoFloorChangedPredicate. Both counts block
                // the calling thread until the iteration finishes.
                val correct = (listener.participantId.takeIf{it==-1}
                        ?.let { filter(VideoFloorChangedFilter).count().blockingGet().equals(0L) }
                        ?: filter(VideoFloorChangedPredicate(this@ParticipantListUpdatedAction))
                                .count()
                                .blockingGet()
                                .equals(1L))
                if (!correct) throw IllegalStateException("Video floor hasn't changed")
            }

        }
    }

}
