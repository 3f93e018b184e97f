/*
 * Holds one process-wide key-value map that lives until destroy clears it. The next get then
 * starts with an empty map.
 */
package com.lanvino.common.uiframework.helpers;

import android.support.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

/** UI values kept for the life of the process, by key (e.g. "login_backstack"). */
public final class UiStorage {

    private static UiStorage sInstance;

    private final Map<String, Object> mValues = new HashMap<>();

    private UiStorage() {
    }

    @NonNull
    public static synchronized UiStorage get() {
        if (sInstance == null) {
            sInstance = new UiStorage();
        }
        return sInstance;
    }

    public static synchronized void destroy() {
        if (sInstance != null) {
            sInstance.mValues.clear();
            sInstance = null;
        }
    }

    /**
     * Synchronised on the instance because the map is not thread-safe; a missing key is a no-op.
     */
    public synchronized void clear(@NonNull String key) {
        mValues.remove(key);
    }
}
