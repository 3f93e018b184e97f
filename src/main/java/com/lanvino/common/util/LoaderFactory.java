/*
 * Builds image loaders for contact-list rows, each sized in pixels from a dimension resource of
 * the given context. Contact photos go through a private subclass that sends each request to the
 * image controller, while presence icons use PresenceLoader as it is.
 */
package com.lanvino.common.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.R;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.uiframework.anyncbitmap.AbstractImageLoader;
import com.lanvino.common.uiframework.anyncbitmap.PresenceLoader;

/** Builds the image loaders of the contact lists, sized for their rows. */
public final class LoaderFactory {

    private LoaderFactory() {
    }

    /** Contact photos, given as their content URIs, read through the image controller. */
    public static AbstractImageLoader createContactImageLoader(@NonNull Context context) {
        // getDimensionPixelSize rounds the dimension to whole pixels for the screen's density.
        int size = context.getResources().getDimensionPixelSize(R.dimen.contact_list_item_photo_size);
        return new ContactImageLoader(context, size);
    }

    public static PresenceLoader createPresenceLoader(@NonNull Context context) {
        return new PresenceLoader(context, context.getResources().getDimensionPixelSize(R.dimen.presence_icon_size));
    }

    private static class ContactImageLoader extends AbstractImageLoader {
        ContactImageLoader(@NonNull Context context, int imageSizePx) {
            super(context, imageSizePx);
        }

        @Nullable
        @Override
        protected Bitmap processBitmap(@Nullable Object data) {
            // A null datum gives no bitmap without calling the controller; any other object is
            // passed on as its toString().
            return data == null ? null : Controllers.get().image.loadPhotoFromUri(data.toString());
        }
    }
}
