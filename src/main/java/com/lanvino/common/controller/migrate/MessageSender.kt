/*
 * Posts messages with what codes 1, 3, 5 and 4 to the handler, only the first carrying an empty
 * Bundle. It sleeps one second before each post and after the last, so invoke blocks its thread
 * for about five seconds.
 */
package com.lanvino.common.controller.migrate

import android.os.Bundle
import android.os.Handler
import android.os.Message

private class MessageSender(private val handler: Handler) : () -> Unit {
    override fun invoke() {
        Thread.sleep(1000)
        handler.sendMessage(Message.obtain().apply {
            what = 1
            data = Bundle()
        })
        Thread.sleep(1000)
        handler.sendMessage(Message.obtain().apply {
            what = 3
        })
        Thread.sleep(1000)
        handler.sendMessage(Message.obtain().apply {
            what = 5
        })
        Thread.sleep(1000)
        handler.sendMessage(Message.obtain().apply {
            what = 4
        })
        Thread.sleep(1000)
    }
}
