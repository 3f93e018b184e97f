/*
 * Turns drawable resource ids into square bitmaps of the loader's size for AbstractImageLoader,
 * with fade-in turned off because these are small status icons.
 */
package com.lanvino.common.uiframework.anyncbitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/** Loads presence icons, given as drawable resource ids, scaled to the loader's size. */
public class PresenceLoader extends AbstractImageLoader {

    public PresenceLoader(@NonNull Context context, int imageSizePx) {
        super(context, imageSizePx);
        setImageFadeIn(false);
    }

    @Nullable
    @Override
    protected Bitmap processBitmap(@Nullable Object data) {
        // Any data that isn't a resource id yields no image.
        if (!(data instanceof Integer)) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeResource(getContext().getResources(), (Integer) data);
        // A size of zero or less keeps the decoded bitmap at its own size.
        if (bitmap == null || getImageSize() <= 0) {
            return bitmap;
        }
        // The bitmap is scaled to a square with filtering, so a 96×48 icon at size 64 becomes
        // 64×64.
        return Bitmap.createScaledBitmap(bitmap, getImageSize(), getImageSize(), true);
    }
}
