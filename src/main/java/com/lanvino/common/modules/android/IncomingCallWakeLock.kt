package com.lanvino.common.modules.android

import android.annotation.SuppressLint
import android.content.Context
import android.os.PowerManager

import com.lanvino.common.util.Log

// Wakes the screen and keeps it on for an incoming call, for one minute by default.
// For a persistent wake lock the caller should supply the indefinite parameter as true.
object IncomingCallWakeLock {
    private val TAG = "IncomingCallWakeLock"

    private var mIncomingCallWakeLock: PowerManager.WakeLock? = null

    /**
     * The suppression covers the acquire() without a timeout used for the indefinite case.
     */
    @SuppressLint("WakelockTimeout")
    fun turnProcessorUpToEleven(context: Context, indefinite: Boolean = false) {
        // The lock is created once and reused by every later call.
        if (mIncomingCallWakeLock == null) {
            val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager?
            mIncomingCallWakeLock = pm!!.newWakeLock(
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                    or PowerManager.ACQUIRE_CAUSES_WAKEUP, javaClass.name)
        }

        // Releasing first makes a repeat call restart the timeout; wake locks count references by
        // default, so a second acquire would need a second release.
        if (mIncomingCallWakeLock!!.isHeld) {
            releaseWakeLock()
        }

        if (indefinite) {
            mIncomingCallWakeLock!!.acquire()
        } else {
            // 60000 ms is one minute, after which the lock releases itself.
            mIncomingCallWakeLock!!.acquire(60000L)
        }
    }

    /**
     * Only logs when the lock was never created or isn't held.
     */
    fun releaseWakeLock() {
        if (mIncomingCallWakeLock == null) {
            Log.d(TAG, "BriaApplication wakeLock is null")
            return
        }

        if (mIncomingCallWakeLock!!.isHeld) {
            Log.d(TAG, "Releasing BriaApplication wakeLock")
            mIncomingCallWakeLock!!.release()
        } else {
            Log.d(TAG, "BriaApplication wakeLock is not held")
        }
    }
}
