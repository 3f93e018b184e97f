/*
 * Keeps decoded bitmaps in memory for the whole process under string keys, so image loaders can
 * show a bitmap again without decoding it. One lazily built instance lives until destroy drops it,
 * and the next get builds an empty one.
 */
package com.lanvino.common.uiframework.anyncbitmap;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.LruCache;

/** The process-wide memory cache of loaded images, sized to an eighth of the heap. */
public final class ImageCache {

    private static ImageCache sInstance;

    private final LruCache<String, Bitmap> mCache;

    private ImageCache() {
        // The budget is in kilobytes: a 256 MB heap gives 262144 KB / 8 = 32768 KB.
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        mCache = new LruCache<String, Bitmap>(maxKb) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Entries are weighed in kilobytes to match the budget, with a minimum of 1 so
                // tiny bitmaps still count against it.
                return Math.max(1, bitmap.getByteCount() / 1024);
            }
        };
    }

    @NonNull
    public static synchronized ImageCache get() {
        if (sInstance == null) {
            sInstance = new ImageCache();
        }
        return sInstance;
    }

    public static synchronized void destroy() {
        if (sInstance != null) {
            sInstance.mCache.evictAll();
            sInstance = null;
        }
    }

    @Nullable
    public Bitmap getBitmap(@NonNull String key) {
        return mCache.get(key);
    }

    public void putBitmap(@NonNull String key, @NonNull Bitmap bitmap) {
        mCache.put(key, bitmap);
    }
}
