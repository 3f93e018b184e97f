package com.lanvino.common.uiframework.branding;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.lanvino.common.controller.settings.ESetting;

/**
 * Recolours one kind of view (its target) from the colour settings: background from
 * mBackgroundColor, foreground from mForegroundColor (ColorTransparent, or mIsInverse, means the
 * contrast colour of the background).
 */
public abstract class AbstractCustomizer {

    private final Context mContext;

    @Nullable
    protected View mTarget;
    protected ESetting mBackgroundColor = ESetting.ColorNavBar;
    protected ESetting mForegroundColor = ESetting.ColorTransparent;
    protected boolean mIsInverse;

    protected AbstractCustomizer(@NonNull Context context) {
        mContext = context;
    }

    @NonNull
    protected Context getContext() {
        return mContext;
    }

    public void setTarget(@Nullable View target) {
        mTarget = target;
    }

    public abstract void applyChanges();
}
