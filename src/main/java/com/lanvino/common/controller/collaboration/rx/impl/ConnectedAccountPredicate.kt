/*
 * Filters VCCS account state events so that only transitions to REGISTERED pass. When
 * errorOnFlakyNetwork is set, an UNREGISTERING or UNREGISTERED event throws, which ends an RxJava
 * stream with that error.
 */
package com.lanvino.common.controller.collaboration.rx.impl

import com.lanvino.common.controller.collaboration.account.EAccountState
import com.counterpath.sdk.pb.VccsAccount.VccsAccountStateChangedEvent

import io.reactivex.functions.Predicate

internal class ConnectedAccountPredicate(
        private val errorOnFlakyNetwork:Boolean
                           ): Predicate<VccsAccountStateChangedEvent> {

    @Throws(Exception::class)
    override fun test(event: VccsAccountStateChangedEvent): Boolean {
        val disconnected =
            EAccountState.UNREGISTERING.stateId == event.newState
            || EAccountState.UNREGISTERED.stateId == event.newState

        // Without the flag, disconnect states simply return false like every other non-registered
        // state.
        if (errorOnFlakyNetwork && disconnected) throw IllegalStateException("Collab account disconnected")

        return (EAccountState.REGISTERED.stateId == event.newState)
    }
}
