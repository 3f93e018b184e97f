/*
 * Static helpers that each wrap one platform query or call: threads, do-not-disturb, service
 * start, drawables, connectivity, screen class and locale. None of them keeps state, and the
 * nested Screen class supplies the tablet test that getDeviceType falls back on.
 */
package com.lanvino.common.util;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.view.View;

import java.util.Locale;

/** Helpers over the Android API. */
public final class AndroidUtils {
    private static final String TAG = "AndroidUtils";

    /**
     * Values returned by getDeviceType.
     */
    public static final int DEVICE_TYPE_PHONE = 1;
    public static final int DEVICE_TYPE_TABLET = 2;
    /** A small (QVGA-class) screen. */
    public static final int DEVICE_TYPE_QVGA = 3;

    private AndroidUtils() {
    }

    public static boolean isThisMainThread() {
        // A thread without a looper gets a null looper, so it is never taken for the main thread.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /** Whether a sound may alert now: do-not-disturb is off or lets everything through. */
    public static boolean canAlertInDndMode(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The unknown filter (0) and the allow-all filter (1) both pass, and a missing manager
        // also allows alerting.
        return nm == null || nm.getCurrentInterruptionFilter() <= NotificationManager.INTERRUPTION_FILTER_ALL;
    }

    /** Starts a service, as a foreground service from O on (the app may be in the background). */
    public static ComponentName startServiceCompat(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The started service has to call startForeground shortly afterwards, or the system
            // treats the start as an error.
            return context.startForegroundService(intent);
        }
        return context.startService(intent);
    }

    public static Drawable getDrawable(Context context, int drawableId) {
        return ContextCompat.getDrawable(context, drawableId);
    }

    public static void setBackground(View view, Drawable background) {
        view.setBackground(background);
    }

    /** Draws the drawable into a new bitmap of the given size (a bitmap drawable of that size is returned as is). */
    public static Bitmap drawableToBitmap(Drawable drawable, int width, int height) {
        if (drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            if (bitmap != null && bitmap.getWidth() == width && bitmap.getHeight() == height) {
                return bitmap;
            }
        }
        // Sizes below 1 are raised to 1, because a bitmap needs positive dimensions: 0 x 40 gives
        // 1 x 40.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The drawable is stretched over the whole bitmap, and its bounds stay changed after the
        // call.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    public static boolean isWifiConnected(Context context) {
        // A null context, a missing service or no active network all give false; an Ethernet link
        // counts as Wi-Fi.
        ConnectivityManager cm = context == null ? null
                : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null || cm.getActiveNetwork() == null) {
            return false;
        }
        NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
        return caps != null && (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
    }

    /** {@link #DEVICE_TYPE_QVGA} for a small screen, else tablet or phone. */
    public static int getDeviceType(Context context) {
        Configuration config = context.getResources().getConfiguration();
        int size = config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // The small-screen test runs first, so a small layout is QVGA whatever its width.
        if (size == Configuration.SCREENLAYOUT_SIZE_SMALL) {
            return DEVICE_TYPE_QVGA;
        }
        return Screen.isTablet(context) ? DEVICE_TYPE_TABLET : DEVICE_TYPE_PHONE;
    }

    public static Locale getCurrentLocale(Context context) {
        // The first entry of the configuration's locale list, which is the user's top choice.
        return context.getResources().getConfiguration().getLocales().get(0);
    }

    public static boolean canHandleIntent(Intent intent, Context context) {
        return intent.resolveActivity(context.getPackageManager()) != null;
    }

    /** The screen. */
    public static final class Screen {
        private Screen() {
        }

        public static boolean isTablet(Context context) {
            // Uses the smallest width in dp: 600 counts as a tablet and 599 as a phone, whichever
            // way the device is held.
            return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
        }
    }
}
