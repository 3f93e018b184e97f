/*
 * Turns the SDK's callback-based chat-info request into a cold Single: each subscription registers
 * its own listener, sends one request and waits for the matching reply, failure or account state
 * change. The listener uses the accountId and conferenceId of its base class to ignore events for
 * other requests, and as an inner class it reaches the outer xmppAddress supplier when a reply
 * arrives.
 */
package com.lanvino.common.controller.collaboration.rx.impl

import com.counterpath.sdk.SipVccsConferenceApi
import com.counterpath.sdk.pb.VccsAccount
import com.counterpath.sdk.pb.VccsConference
import com.lanvino.common.controller.collaboration.rx.api.ReactiveCollabApi
import com.lanvino.common.controller.collaboration.rx.rxlisteners.ConferenceListenerSingle
import com.lanvino.common.controller.collaboration.utils.CollabXmppChatInfo
import io.reactivex.Single

/**
 * Requests go to the SDK's conference API; its callbacks reach the emitter through a
 * [ConferenceListenerSingle]. Every chat info that arrives is also handed to [onChatInfo].
 */
class ReactiveCollabApiImpl(
        private val api: SipVccsConferenceApi,
        private val xmppAddress: () -> String,
        private val onChatInfo: (CollabXmppChatInfo) -> Unit
) : ReactiveCollabApi {

    override fun getXmppAccountInfo(accountId: Int, conferenceHandle: Int, errorOnFlakyNetwork: Boolean): Single<CollabXmppChatInfo> =
            Single.create<CollabXmppChatInfo> { emitter ->
                val listener = XmppAccountInfoListener(accountId, conferenceHandle, errorOnFlakyNetwork)
                // Set before the handler is registered and the request is sent, so a reply that
                // arrives at once finds an emitter to report to.
                listener.emitter = emitter
                api.addHandler(listener)
                // RxJava runs this on dispose and also after the emitter succeeds or fails, so the
                // handler is removed in each case.
                emitter.setCancellable { api.removeHandler(listener) }
                api.getXmppAccountInfo(accountId, conferenceHandle)
            }.doOnSuccess(onChatInfo)

    private inner class XmppAccountInfoListener(accountId: Int, conferenceId: Int, private val errorOnFlakyNetwork: Boolean)
        : ConferenceListenerSingle<CollabXmppChatInfo>(accountId, conferenceId) {

        override fun onXmppAccountInfo(accountId: Int, event: VccsConference.OnXmppAccountInfo): Int =
                if (accountId != this.accountId || event.conferenceHandle != conferenceId) 0
                else reactToSingleSuccess(event, "Missing event: XmppAccountInfo") { CollabXmppChatInfo(roomJid, xmppAddress()) }

        override fun onXmppAccountInfoFailure(accountId: Int, event: VccsConference.OnError): Int =
                if (accountId != this.accountId || event.conferenceHandle != conferenceId) 0
                else reactToSingleError(event) { reason }

        override fun onAccountStateChanged(accountId: Int, event: VccsAccount.VccsAccountStateChangedEvent): Int {
            if (accountId != this.accountId) return 0
            return try {
                ConnectedAccountPredicate(errorOnFlakyNetwork).test(event)
                0
            } catch (e: IllegalStateException) {
                // A null exception message falls back to the fixed text; when the predicate does
                // not throw, the method returns 0 without touching the emitter.
                reactToSingleError(e) { message ?: "Collab account disconnected" }
            }
        }
    }
}
