/*
 * Counts the app's started activities through activity lifecycle callbacks and logs when that
 * count leaves zero or returns to it. track() registers the callbacks and shutdown() removes them,
 * and the tracking flag turns repeated calls of either into no-ops.
 */
package com.lanvino.common

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.lanvino.common.util.Log

/**
 * Tracks the process's lifecycle: the process is visible while at least one of its activities is
 * started, and each change is logged.
 */
class ProcessLifecycleTracker(private val application: Application) : Application.ActivityLifecycleCallbacks {

    /**
     * Guards track and shutdown so the callbacks are registered at most once; a second
     * registration would count every start and stop twice.
     */
    private var tracking = false

    /**
     * Activities started and not yet stopped; others can read it, but only the callbacks change
     * it.
     */
    var startedActivities = 0
        private set

    fun track() {
        if (tracking) return
        tracking = true
        Log.i(TAG, "Tracking process ${android.os.Process.myPid()}")
        application.registerActivityLifecycleCallbacks(this)
    }

    fun shutdown() {
        if (!tracking) return
        tracking = false
        application.unregisterActivityLifecycleCallbacks(this)
    }

    override fun onActivityStarted(activity: Activity) {
        // The post-increment compares the old value, so only the step from 0 to 1 logs; a second
        // activity starting moves 1 to 2 silently.
        if (startedActivities++ == 0) Log.i(TAG, "Process became visible")
    }

    override fun onActivityStopped(activity: Activity) {
        // The > 0 check keeps the count from going negative on a stop with no counted start; only
        // the step from 1 to 0 logs.
        if (startedActivities > 0 && --startedActivities == 0) Log.i(TAG, "Process is no longer visible")
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}

    private companion object {
        const val TAG = "ProcessLifecycleTracker"
    }
}
