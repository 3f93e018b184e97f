package com.lanvino.common.controller.im.refactoring.xmpp

import com.lanvino.common.util.Utils

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

import java.util.concurrent.TimeUnit

class SyntheticComposingObservable(
    private val notifyNoLongerComposingCallback: Consumer<XmppChatInfo>
) {

    val TAG = "SyntheticComposingObservable"

    /**
     * One subject per chat, created on its first state. Entries are never removed, so each chat
     * keeps its pipeline until destroy().
     */
    val d: MutableMap<XmppChatInfo, PublishSubject<Boolean>> = LinkedHashMap()

    var disposables = CompositeDisposable()

    /**
     * Feeds the composing state of a chat into a pipeline that debounces it for 15 seconds.
     * If no new state arrives within that time and the last state was `composing`, the
     * callback is told that the user is no longer composing. If we receive another state
     * before the 15 seconds elapse, we debounce the previous state and start again.
     */
    fun notifyOfComposingState(xmppChatInfo: XmppChatInfo, isComposing: Boolean) {
        if (d.containsKey(xmppChatInfo).not()) {
            val subject = PublishSubject.create<Boolean>()

            // Example: true at 0 s with nothing after it fires the callback at 15 s. True then
            // false within 15 s lets only false through, and the filter drops it, so there is no
            // callback.
            val disposable = subject
                .debounce(15, TimeUnit.SECONDS, Schedulers.computation())
                .filter { it }
                .subscribe(
                    Consumer {
                        notifyNoLongerComposingCallback.accept(xmppChatInfo)
                    },
                    Consumer { e ->
                        Utils.crashInDebug(TAG, e)
                    }
                )

            disposables.add(disposable)
            d[xmppChatInfo] = subject
        }

        d[xmppChatInfo]?.onNext(isComposing)
    }

    fun destroy() {
        // After this, states for chats already in the map reach no subscriber, because their
        // subjects stay mapped and are never re-subscribed.
        disposables.dispose()
    }
}
