/*
 * Creates one proximity wake lock for the process on first use and releases it when the instance
 * is destroyed.
 */
package com.lanvino.common.uiframework.helpers;

import android.content.Context;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/** Holds the proximity wake lock that turns the screen off near the ear; released when destroyed. */
public final class ProximityManager {

    private static ProximityManager sInstance;

    @Nullable
    private final PowerManager.WakeLock mWakeLock;

    private ProximityManager(@NonNull Context context) {
        // The application context is used so the singleton holds no activity.
        PowerManager pm = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
        // Null when there is no PowerManager or the device lacks the proximity level, so every use
        // has to allow for a missing lock.
        mWakeLock = pm == null || !pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)
                ? null
                : pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "lanvino:proximity");
    }

    @NonNull
    public static synchronized ProximityManager getInstance(@NonNull Context context) {
        // Only the first caller's context is used; later contexts are ignored.
        if (sInstance == null) {
            sInstance = new ProximityManager(context);
        }
        return sInstance;
    }

    public static synchronized void destroyInstance() {
        // The lock is released only if held, since releasing a reference-counted lock that isn't
        // held throws.
        if (sInstance != null && sInstance.mWakeLock != null && sInstance.mWakeLock.isHeld()) {
            sInstance.mWakeLock.release();
        }
        sInstance = null;
    }
}
