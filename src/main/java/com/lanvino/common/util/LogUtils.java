/*
 * Two logging helpers built on Log: a debug line tagged with the caller's class, and three info
 * lines that describe the build and the device.
 */
package com.lanvino.common.util;

import android.content.Context;

/** Logging helpers. */
public final class LogUtils {
    private static final String TAG = "LogUtils";

    private LogUtils() {
    }

    /** Logs at debug level with the caller's class as the tag. */
    public static void debug(Object caller, String message) {
        // A null caller falls back to this class's tag instead of failing on getClass().
        Log.d(caller == null ? TAG : caller.getClass().getSimpleName(), message);
    }

    /** Logs what the build and the device are. */
    public static void logGeneralInfo(Context context) {
        // The build details come from resources and the installed package, through Utils.Build.
        Log.i(TAG, "App: " + Utils.Build.getBrandName(context) + " " + Utils.Build.getFullVersion(context)
                + ", built " + Utils.Build.getBuildDate(context) + ", project " + Utils.Build.getProjectName(context));
        Log.i(TAG, "Device: " + android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL
                + ", Android " + android.os.Build.VERSION.RELEASE + " (API " + android.os.Build.VERSION.SDK_INT + ")");
        Log.i(TAG, "Debug: " + Utils.Build.isDebug(context) + ", Good Dynamics: " + Utils.Build.isGoodDynamicsBuild(context)
                + ", tablet: " + AndroidUtils.Screen.isTablet(context));
    }
}
