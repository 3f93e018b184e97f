/*
 * Every level method ends in println. It drops the message while logging is disabled, then writes
 * to logcat and/or appends a timestamped line to the file, as the destination bits say. All
 * settings are static volatile fields shared by every thread. File output needs initialize first:
 * until then getLogFile returns null and file lines are skipped.
 */
package com.lanvino.common.util;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's log. Destinations are bit flags: {@link #DEST_LOGCAT} (1) and {@link #DEST_FILE} (2), the file
 * being {@link #setFileName} in the app's files folder once {@link #initialize} has run.
 */
public final class Log {
    public static final int DEST_LOGCAT = 1;
    public static final int DEST_FILE = 2;

    private static volatile boolean sEnabled = true;
    private static volatile int sDestinations = DEST_LOGCAT;
    private static volatile File sDir;
    private static volatile String sFileName = "app.log";

    private Log() {
    }

    public static void initialize(Context context) {
        sDir = context.getFilesDir();
    }

    public static void setEnabled(boolean enabled) {
        sEnabled = enabled;
    }

    public static boolean isEnabled() {
        return sEnabled;
    }

    public static void setFileName(String fileName) {
        sFileName = fileName;
    }

    public static File getLogFile() {
        return sDir == null ? null : new File(sDir, sFileName);
    }

    public static void setDestination(int destination) {
        sDestinations = destination;
    }

    public static void addDestination(int destination) {
        // This ORs in a bit, unlike setDestination, which replaces them all: from the default 1,
        // addDestination(DEST_FILE) gives 3, meaning logcat and file.
        sDestinations |= destination;
    }

    public static void v(String tag, String msg) {
        println(android.util.Log.VERBOSE, tag, msg);
    }

    public static void d(String tag, String msg) {
        println(android.util.Log.DEBUG, tag, msg);
    }

    /** Debug line made of a message and a detail, e.g. ("updated", changedValues). */
    public static void d(String tag, String msg, String detail) {
        println(android.util.Log.DEBUG, tag, msg + ": " + detail);
    }

    public static void d(String tag, String msg, Throwable t) {
        println(android.util.Log.DEBUG, tag, msg + '\n' + stackTrace(t));
    }

    public static void i(String tag, String msg) {
        println(android.util.Log.INFO, tag, msg);
    }

    public static void i(String tag, String msg, Throwable t) {
        println(android.util.Log.INFO, tag, msg + '\n' + stackTrace(t));
    }

    public static void w(String tag, String msg) {
        println(android.util.Log.WARN, tag, msg);
    }

    public static void w(String tag, String msg, Throwable t) {
        println(android.util.Log.WARN, tag, msg + '\n' + stackTrace(t));
    }

    public static void w(String tag, Throwable t) {
        println(android.util.Log.WARN, tag, stackTrace(t));
    }

    public static void e(String tag, String msg) {
        println(android.util.Log.ERROR, tag, msg);
    }

    public static void e(String tag, String msg, Throwable t) {
        println(android.util.Log.ERROR, tag, msg + '\n' + stackTrace(t));
    }

    public static void e(String tag, Throwable t) {
        println(android.util.Log.ERROR, tag, stackTrace(t));
    }

    /** An error that must not happen: logged as an error with the caller's stack. */
    public static void fail(String tag, String msg) {
        // Depth 0 names the code that called fail, because getCallerStackStr skips its own frame
        // and fail's.
        println(android.util.Log.ERROR, tag, msg + getCallerStackStr(0));
    }

    public static void fail(String tag, String msg, Throwable t) {
        println(android.util.Log.ERROR, tag, msg + '\n' + stackTrace(t));
    }

    /** " at Class.method(File:line)" {@code depth} frames above the caller of the one asking (0: that caller). */
    public static String getCallerStackStr(int depth) {
        StackTraceElement[] stack = new Throwable().getStackTrace();
        // Frame 0 is this method and frame 1 its caller, so depth + 2 is the caller's caller; when
        // Foo.bar calls fail with depth 0, stack[2] is Foo.bar. The index is clamped to the last
        // frame.
        int index = Math.min(stack.length - 1, depth + 2);
        // Only an empty stack makes the index -1, and then the result is an empty string.
        return index < 0 ? "" : " at " + stack[index];
    }

    public static void println(int priority, String tag, String msg) {
        if (!sEnabled) {
            return;
        }
        if ((sDestinations & DEST_LOGCAT) != 0) {
            android.util.Log.println(priority, tag, msg);
        }
        File file = getLogFile();
        if ((sDestinations & DEST_FILE) != 0 && file != null) {
            // The level letter comes from priority - 2 clamped to 0..5: VERBOSE (2) gives V, ERROR
            // (6) gives E and ASSERT (7) gives A. SimpleDateFormat is not thread-safe, so a new
            // one is made for each line.
            String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date())
                    + " " + "VDIWEA".charAt(Math.max(0, Math.min(5, priority - 2))) + "/" + tag + ": " + msg + "\n";
            // Appends from several threads are serialised so lines do not interleave; the file is
            // opened in append mode and closed again for each line.
            synchronized (Log.class) {
                try (FileWriter out = new FileWriter(file, true)) {
                    out.write(line);
                } catch (IOException e) {
                    // The failure goes straight to android.util.Log, so it does not re-enter
                    // println and try the file again.
                    android.util.Log.e("Log", "cannot write " + file, e);
                }
            }
        }
    }

    private static String stackTrace(Throwable t) {
        StringWriter writer = new StringWriter();
        // A null throwable gives an empty string, so e(tag, msg, null) logs msg followed by a bare
        // newline.
        if (t != null) {
            t.printStackTrace(new PrintWriter(writer));
        }
        return writer.toString();
    }
}
