/*
 * register installs the handler once per process and records the files folder, and checkIfCrashed
 * and checkIfCrashedAndResetStatus read the flag file on the next start. The crash state is kept
 * in both a flag file and a sticky static flag, so a reset has to delete the file and clear the
 * flag.
 */
package com.lanvino.common.util;

import android.content.Context;

import java.io.File;
import java.io.IOException;

/**
 * Remembers across restarts that the app crashed: the uncaught-exception handler leaves a flag file in the
 * app's files folder before passing the exception to the previous handler.
 */
public final class CpcExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "CpcExceptionHandler";
    private static final String FLAG_FILE = "crashed.flag";

    /**
     * Null until register runs; flagFile then falls back to the log file's folder, and gives no
     * flag file when there is no log file either.
     */
    private static volatile File sDir;
    private static volatile boolean sCrashed;

    private final Thread.UncaughtExceptionHandler mPrevious;

    private CpcExceptionHandler(Thread.UncaughtExceptionHandler previous) {
        mPrevious = previous;
    }

    public static void register(Context context) {
        sDir = context.getFilesDir();
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // Skips a second install, so repeated register calls do not chain the handler to itself.
        if (!(current instanceof CpcExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new CpcExceptionHandler(current));
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        Log.e(TAG, "Uncaught exception in " + thread.getName(), e);
        File flag = flagFile();
        if (flag != null) {
            try {
                flag.createNewFile();
            } catch (IOException io) {
                Log.e(TAG, "cannot write " + flag, io);
            }
        }
        // The previous handler still runs afterwards, so the platform's usual crash handling goes
        // ahead.
        if (mPrevious != null) {
            mPrevious.uncaughtException(thread, e);
        }
    }

    /** Reads whether the last run crashed; the answer holds until reset. */
    public static boolean checkIfCrashed() {
        File flag = flagFile();
        if (flag != null && flag.exists()) {
            // Once true, sCrashed stays true even after the file is gone, until the reset call
            // clears it.
            sCrashed = true;
        }
        Log.i(TAG, "checkIfCrashed: " + sCrashed);
        return sCrashed;
    }

    public static boolean checkIfCrashedAndResetStatus() {
        boolean crashed = checkIfCrashed();
        File flag = flagFile();
        if (flag != null && flag.exists() && !flag.delete()) {
            Log.w(TAG, "cannot delete " + flag);
        }
        sCrashed = false;
        return crashed;
    }

    private static File flagFile() {
        File dir = sDir;
        if (dir == null) {
            File log = Log.getLogFile();
            dir = log == null ? null : log.getParentFile();
        }
        return dir == null ? null : new File(dir, FLAG_FILE);
    }
}
