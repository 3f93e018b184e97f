/*
 * Registers one BackgroundForegroundScreenOffReceiver on the Application with that receiver's
 * shared intentFilter, and unregisters it again. Any throwable from unregistering, such as for a
 * receiver that was never registered, goes to Utils.crashInDebug instead of being thrown to the
 * caller.
 */
package com.lanvino.common.modules.android

import android.app.Application

import com.lanvino.common.util.Utils

// Registers and unregisters the background/foreground/screen-off receiver on the application
class AppLifetimeReceivers(private val application: Application,
                           private val backgroundForegroundScreenOffReceiver: BackgroundForegroundScreenOffReceiver) {
    private val LOG_TAG = "AppLifetimeReceivers"

    fun register() {
        application.registerReceiver(backgroundForegroundScreenOffReceiver, BackgroundForegroundScreenOffReceiver.intentFilter)
    }

    fun unregister() {
        try {
            application.unregisterReceiver(backgroundForegroundScreenOffReceiver)
        } catch (t: Throwable) {
            Utils.crashInDebug(LOG_TAG, t)
        }
    }
}
