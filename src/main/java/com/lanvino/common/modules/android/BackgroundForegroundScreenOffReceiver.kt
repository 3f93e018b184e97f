/*
 * Reports the app as going to the background when the screen turns off, by posting Background to
 * BackgroundOrForegroundObservable. The receiver never reports Foreground.
 */
package com.lanvino.common.modules.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

/** Turning the screen off puts the app in the background. */
class BackgroundForegroundScreenOffReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        // The intent is nullable, and any other action is ignored.
        if (intent?.action == Intent.ACTION_SCREEN_OFF) {
            BackgroundOrForegroundObservable.notify(BackgroundOrForegroundState.Background)
        }
    }

    companion object {
        /**
         * A new filter is built on each read, holding only ACTION_SCREEN_OFF.
         */
        val intentFilter: IntentFilter
            get() = IntentFilter(Intent.ACTION_SCREEN_OFF)
    }
}
