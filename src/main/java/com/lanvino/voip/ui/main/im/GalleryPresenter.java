/*
 * Runs a media-store query for images on a light background task and reports the whole result as a
 * single IMAGES_LOADED event.
 */
package com.lanvino.voip.ui.main.im;

import android.database.Cursor;
import android.provider.MediaStore;

import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.util.Log;

import java.io.File;
import java.util.ArrayList;

/** Finds the device's images (newest first) through the media store, as readable file paths. */
public class GalleryPresenter extends AbstractPresenter {
    private static final String TAG = "GalleryPresenter";

    public enum Events implements IPresenterEventTypeEnum {
        /** data: the image paths (ArrayList of String) */
        IMAGES_LOADED;

        @Override
        public IPresenterEventTypeEnum getType() {
            return this;
        }
    }

    public void loadImages() {
        offloadLightWork(() -> {
            ArrayList<String> paths = new ArrayList<>();
            String[] projection = {MediaStore.Images.Media.DATA};
            // try-with-resources closes the cursor. The query may return null, which the loop
            // guard treats as no rows.
            try (Cursor cursor = getContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    projection, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC")) {
                while (cursor != null && cursor.moveToNext()) {
                    // Column 0 is the DATA path, the only column projected. Rows with no path, or
                    // whose file is unreadable, are skipped.
                    String path = cursor.getString(0);
                    if (path != null && new File(path).canRead()) {
                        paths.add(path);
                    }
                }
            } catch (RuntimeException e) {
                Log.w(TAG, "loadImages: " + e);
            }
            // Fires even after a failure, so the screen receives a list, possibly empty, instead
            // of waiting.
            firePresenterEvent(Events.IMAGES_LOADED, paths);
        });
    }
}
