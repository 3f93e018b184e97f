/*
 * Error handler that discards every Throwable, used by the presenter's room-added subscription.
 */
package com.lanvino.voip.ui.main.im.chatroom

import io.reactivex.functions.Consumer

internal object IgnoreErrorConsumer : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        // ignore t
    }
}
