package com.lanvino.common.suainterface.jni;

import com.lanvino.common.util.Log;

import java.io.File;

/**
 * Native crash reporting. The app's native part (Breakpad) is not in this build: setting it up
 * makes sure the dump folder exists, so crash files found there later are still picked up.
 */
public final class NativeCrashHandler {
    private static final String TAG = "NativeCrashHandler";

    private NativeCrashHandler() {
    }

    public static void setUpBreakpad(String dumpDir) {
        if (dumpDir == null) {
            Log.w(TAG, "No dump folder for native crashes");
            return;
        }
        File dir = new File(dumpDir);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Log.w(TAG, "Cannot create dump folder " + dumpDir);
            return;
        }
        Log.d(TAG, "Native crash dumps go to " + dumpDir);
    }
}
