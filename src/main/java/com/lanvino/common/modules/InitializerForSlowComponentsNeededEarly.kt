package com.lanvino.common.modules

import com.lanvino.common.util.Log
import kotlin.concurrent.thread

/**
 * Builds, off the main thread, the app-level pieces that are slow to make and are needed soon
 * after start, so their first user does not wait for them.
 */
object InitializerForSlowComponentsNeededEarly {
    private const val TAG = "InitializerForSlowComponentsNeededEarly"

    @JvmStatic
    fun initialize() {
        thread(isDaemon = true, name = "Slow-components-init-thread") {
            val start = System.currentTimeMillis()
            BriaGraph.cpcCallingSchemesPattern
            BriaGraph.androidSoundInfo
            // the launcher's shortcuts follow the call log from the start (waits for the controller)
            BriaGraph.shortcutManager
            Log.d(TAG, "Slow components ready in ${System.currentTimeMillis() - start}ms")
        }
    }
}
