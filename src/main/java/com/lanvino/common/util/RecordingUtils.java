package com.lanvino.common.util;

import android.content.Context;

import java.io.File;

/**
 * Call recordings, in the "recordings" folder of the app's files: a call is recorded to a temporary file named
 * after its call id, which is renamed after the call-log entry once the call is logged.
 */
public final class RecordingUtils {
    private static final String TAG = "RecordingUtils";
    private static final String DIR = "recordings";
    private static final String TEMP_PREFIX = "tmp_call_";
    private static final String EXTENSION = ".wav";

    private RecordingUtils() {
    }

    public static File getRecordingsDir(Context context) {
        File dir = new File(context.getFilesDir(), DIR);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Log.w(TAG, "cannot create " + dir);
        }
        return dir;
    }

    /** The temporary file a call is recorded to. */
    public static String getTempFilePath(Context context, int callId) {
        return new File(getRecordingsDir(context), TEMP_PREFIX + callId + EXTENSION).getAbsolutePath();
    }

    public static String getFileNameFromCallLogId(int callLogId) {
        return "call_" + callLogId + EXTENSION;
    }

    public static String getAbsolutePath(Context context, String fileName) {
        return new File(getRecordingsDir(context), fileName).getAbsolutePath();
    }

    /** Renames the call's temporary recording to {@code fileName}. */
    public static boolean renameTempFile(Context context, int callId, String fileName) {
        File temp = new File(getTempFilePath(context, callId));
        File target = new File(getRecordingsDir(context), fileName);
        boolean renamed = temp.exists() && temp.renameTo(target);
        if (!renamed) {
            Log.w(TAG, "cannot rename " + temp + " to " + target);
        }
        return renamed;
    }

    public static boolean deleteFile(Context context, String fileName) {
        if (fileName == null || fileName.isEmpty()) {
            return false;
        }
        File file = new File(getRecordingsDir(context), fileName);
        return !file.exists() || file.delete();
    }

    /** Deletes the temporary recordings that no call-log entry took over. */
    public static void deleteTempFiles(Context context) {
        File[] files = getRecordingsDir(context).listFiles((dir, name) -> name.startsWith(TEMP_PREFIX));
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (!file.delete()) {
                Log.w(TAG, "cannot delete " + file);
            }
        }
    }
}
