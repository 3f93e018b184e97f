package com.lanvino.common.analytics;

import android.content.Context;

import com.lanvino.common.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Usage events. The build has no analytics service, so each event goes to the app's log, with the user
 * properties set so far.
 */
public final class Analytics {
    private static final String TAG = "Analytics";
    private static final Map<String, String> sUserProperties = new ConcurrentHashMap<>();

    private Analytics() {
    }

    public static void contextSend(Context context, String event) {
        send(event);
    }

    public static void contextSend(Context context, String event, String key, String value) {
        send(event, key, value);
    }

    public static void send(String event) {
        Log.i(TAG, "event " + event + " " + sUserProperties);
    }

    public static void send(String event, String key, String value) {
        Log.i(TAG, "event " + event + " {" + key + "=" + value + "} " + sUserProperties);
    }

    /** Sets (or, with null, removes) a property sent with every later event. */
    public static void setUserProperty(String name, String value) {
        if (value == null) {
            sUserProperties.remove(name);
        } else {
            sUserProperties.put(name, value);
        }
    }
}
