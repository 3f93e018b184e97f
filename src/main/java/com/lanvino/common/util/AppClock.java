package com.lanvino.common.util;

import android.os.SystemClock;

/** The app's clock: when the app started, and how long it has run. */
public final class AppClock {
    private static final String TAG = "AppClock";
    private static volatile long sStartElapsed = -1;

    private AppClock() {
    }

    public static void start() {
        sStartElapsed = SystemClock.elapsedRealtime();
        Log.i(TAG, "app clock started at " + java.lang.System.currentTimeMillis());
    }

    /** Milliseconds since {@link #start()}, or -1 before it. */
    public static long getUptimeMs() {
        return sStartElapsed < 0 ? -1 : SystemClock.elapsedRealtime() - sStartElapsed;
    }
}
