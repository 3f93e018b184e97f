package com.lanvino.common.sdkwrapper;

import com.lanvino.common.util.Log;

/**
 * Logs the arguments an SDK callback received, under the name of the method that called it.
 */
public final class SdkLog {
    private static final String TAG = "SdkLog";

    private SdkLog() {
    }

    public static void logArgs(Object... args) {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        String caller = stack.length > 3 ? stack[3].getClassName() + "." + stack[3].getMethodName() : "?";
        StringBuilder sb = new StringBuilder(caller).append('(');
        for (int i = 0; i < args.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(args[i]);
        }
        Log.d(TAG, sb.append(')').toString());
    }
}
