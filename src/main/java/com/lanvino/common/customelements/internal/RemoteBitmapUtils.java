package com.lanvino.common.customelements.internal;

import android.graphics.Bitmap;

import com.lanvino.common.util.Log;

import java.util.HashMap;
import java.util.Map;

/** The bitmaps of remote parties (avatars fetched for calls and chats), kept for the process. */
public final class RemoteBitmapUtils {
    private static final String TAG = "RemoteBitmapUtils";
    private static final Map<String, Bitmap> sBitmaps = new HashMap<>();

    private RemoteBitmapUtils() {
    }

    /** Forgets every kept bitmap; with {@code recycle} their pixels are freed too. */
    public static void clear(boolean recycle) {
        synchronized (sBitmaps) {
            Log.d(TAG, "clear: " + sBitmaps.size() + " bitmaps, recycle " + recycle);
            if (recycle) {
                for (Bitmap bitmap : sBitmaps.values()) {
                    if (bitmap != null && !bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                }
            }
            sBitmaps.clear();
        }
    }
}
