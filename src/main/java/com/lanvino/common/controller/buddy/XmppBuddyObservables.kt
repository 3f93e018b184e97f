package com.lanvino.common.controller.buddy

import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import io.reactivex.Observable
import io.reactivex.subjects.ReplaySubject

/**
 * Announces XMPP buddies as they join the buddy list (e.g. after an add is confirmed by the roster). The latest one
 * is replayed to a new subscriber, as the roster can confirm an add before its caller starts waiting.
 */
object XmppBuddyObservables {
    private val newBuddies = ReplaySubject.createWithSize<XmppBuddy>(1)

    val observable: Observable<XmppBuddy> get() = newBuddies

    fun notifyNewBuddy(buddy: XmppBuddy) = newBuddies.onNext(buddy)
}
