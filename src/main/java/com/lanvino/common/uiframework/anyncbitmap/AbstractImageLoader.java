package com.lanvino.common.uiframework.anyncbitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.ImageView;

import com.lanvino.common.util.Log;

import io.reactivex.Maybe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Loads images for list rows off the main thread: processBitmap turns the data into a bitmap,
 * which is kept in the ImageCache under its key and set on the ImageView if the view still waits
 * for that key. Until then the view shows the loading image.
 */
public abstract class AbstractImageLoader {

    private static final String TAG = "AbstractImageLoader";

    private final Context mContext;
    private final int mImageSize;
    private boolean mFadeIn = true;
    @DrawableRes
    private int mLoadingImage;

    public AbstractImageLoader(@NonNull Context context, int imageSizePx) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mImageSize = imageSizePx;
    }

    /** Runs on a background thread; null means no image. */
    @Nullable
    protected abstract Bitmap processBitmap(@Nullable Object data);

    public void setImageFadeIn(boolean fadeIn) {
        mFadeIn = fadeIn;
    }

    public void setLoadingImage(@DrawableRes int resId) {
        mLoadingImage = resId;
    }

    protected Context getContext() {
        return mContext;
    }

    protected int getImageSize() {
        return mImageSize;
    }

    public void loadImage(@Nullable Object data, @Nullable Object key, @NonNull ImageView imageView) {
        String cacheKey = getClass().getName() + ":" + (key != null ? key : data);
        imageView.setTag(TAG.hashCode(), cacheKey);
        Bitmap cached = data == null ? null : ImageCache.get().getBitmap(cacheKey);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        if (mLoadingImage != 0) {
            imageView.setImageResource(mLoadingImage);
        } else {
            imageView.setImageDrawable(null);
        }
        if (data == null) {
            return;
        }
        Maybe.fromCallable(() -> processBitmap(data))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(bitmap -> {
                    ImageCache.get().putBitmap(cacheKey, bitmap);
                    if (cacheKey.equals(imageView.getTag(TAG.hashCode()))) {
                        imageView.setImageBitmap(bitmap);
                        if (mFadeIn) {
                            imageView.setAlpha(0f);
                            imageView.animate().alpha(1f).start();
                        }
                    }
                }, error -> Log.w(TAG, "Image not loaded: " + data, error));
    }
}
