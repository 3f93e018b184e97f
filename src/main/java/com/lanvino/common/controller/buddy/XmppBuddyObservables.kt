package com.lanvino.common.controller.buddy

import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/** Announces XMPP buddies as they join the buddy list (e.g. after an add is confirmed by the roster). */
object XmppBuddyObservables {
    private val newBuddies = PublishSubject.create<XmppBuddy>()

    val observable: Observable<XmppBuddy> get() = newBuddies

    fun notifyNewBuddy(buddy: XmppBuddy) = newBuddies.onNext(buddy)
}
