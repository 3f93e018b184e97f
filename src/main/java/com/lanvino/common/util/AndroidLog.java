/*
 * Static wrappers with a private constructor; each of the four levels passes the tag and message
 * unchanged to the matching android.util.Log call.
 */
package com.lanvino.common.util;

/** Logs to logcat only, whatever the {@link Log} configuration. */
public final class AndroidLog {
    private AndroidLog() {
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }
}
