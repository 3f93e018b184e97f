/*
 * Shows one screen inside a dialog window. The builder collects the screen id, arguments, title,
 * placement and background, and the constructor checks them and sets up an empty container. When
 * the dialog starts, the activity's ScreenManager opens the screen into that container and the
 * window is placed. When it stops, the ScreenManager closes the screen, so showing the dialog
 * again opens a fresh one. Back presses go to the screen first.
 */
package com.lanvino.common.uiframework.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uiframework.screens.IScreenEnum;

/**
 * A dialog that hosts one screen of its activity's ScreenManager: the screen is created when the
 * dialog shows and finishes (with its presenter) when the dialog is dismissed. A screen opened for
 * a result publishes it to the result receiver.
 */
public class ScreenHolderDialog extends Dialog {

    private final AbstractActivity mActivity;
    private final IScreenEnum mScreenEnum;
    private final Bundle mBundle;
    private final boolean mShowTitle;
    private final boolean mBottomSheet;
    @Nullable
    private final View mAnchorView;
    private final int mGravity;
    /**
     * Nullable so that "no colour set" differs from every colour, transparent 0 included.
     */
    @Nullable
    private final Integer mBackgroundColor;
    private final FrameLayout mContainer;
    @Nullable
    private AbstractScreen<?> mScreen;
    @Nullable
    private AbstractScreen<?> mResultReceiver;

    @NonNull
    public static Builder builder(@NonNull Activity activity) {
        return new Builder(activity);
    }

    /**
     * Private: instances come from builder(...).build().
     */
    private ScreenHolderDialog(@NonNull Builder builder) {
        super(builder.mActivity);
        // Throws IllegalArgumentException unless the activity is an AbstractActivity and a screen
        // was given. A missing bundle becomes an empty one.
        if (!(builder.mActivity instanceof AbstractActivity)) {
            throw new IllegalArgumentException("A screen needs an AbstractActivity");
        }
        if (builder.mScreen == null) {
            throw new IllegalArgumentException("No screen given");
        }
        mActivity = (AbstractActivity) builder.mActivity;
        mScreenEnum = builder.mScreen;
        mBundle = builder.mBundle == null ? new Bundle() : builder.mBundle;
        mShowTitle = builder.mShowTitle;
        mBottomSheet = builder.mBottomSheet;
        mAnchorView = builder.mAnchorView;
        mGravity = builder.mGravity;
        mBackgroundColor = builder.mBackgroundColor;
        // Window features must be requested before content is set, so this comes ahead of
        // setContentView.
        if (!mShowTitle) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        mContainer = new FrameLayout(mActivity);
        // The container takes the full width, and its height follows the screen's content.
        setContentView(mContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The null check keeps a screen that is already open from being opened a second time.
        if (mScreen == null) {
            mScreen = mActivity.getScreenManager().openInDialog(this, mScreenEnum, mBundle, mContainer);
            if (mShowTitle) {
                String title = mScreen.getTitle();
                // An empty or missing title is shown as an empty string.
                setTitle(TextUtils.isEmpty(title) ? "" : title);
            }
            if (mBackgroundColor != null) {
                mContainer.setBackgroundColor(mBackgroundColor);
            }
            placeWindow();
        }
    }

    @Override
    protected void onStop() {
        // The screen is closed through the ScreenManager and forgotten, so the next onStart opens
        // a new one.
        if (mScreen != null) {
            mActivity.getScreenManager().closeDialogScreen(mScreen);
            mScreen = null;
        }
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // The screen gets the back press first. The dialog handles it itself only if the screen
        // returns false or no screen is open.
        if (mScreen == null || !mScreen.onBackPressed(true)) {
            super.onBackPressed();
        }
    }

    @Nullable
    public AbstractScreen<?> getScreen() {
        return mScreen;
    }

    /**
     * Held until replaced; passing null clears it.
     */
    public void setResultReceiver(@Nullable AbstractScreen<?> receiver) {
        mResultReceiver = receiver;
    }

    @Nullable
    public AbstractScreen<?> getResultReceiver() {
        return mResultReceiver;
    }

    /** Bottom sheets sit at the bottom, full width; an anchored dialog opens next to its anchor. */
    private void placeWindow() {
        Window window = getWindow();
        if (window == null) {
            return;
        }
        WindowManager.LayoutParams params = window.getAttributes();
        // The cases are exclusive, in this order: a bottom sheet ignores anchor and gravity, and
        // an anchor uses only the vertical part of the gravity.
        if (mBottomSheet) {
            params.gravity = Gravity.BOTTOM;
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        } else if (mAnchorView != null) {
            int[] location = new int[2];
            mAnchorView.getLocationOnScreen(location);
            // TOP|START makes x and y offsets from the top-left corner.
            params.gravity = Gravity.TOP | Gravity.START;
            params.x = location[0];
            // Only a TOP vertical gravity puts the dialog at the anchor's top, and anything else
            // puts it below. An anchor at (100, 400) that is 48 px high, with no gravity, gives
            // x=100, y=448.
            params.y = (mGravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP
                    ? location[1] : location[1] + mAnchorView.getHeight();
        } else if (mGravity != Gravity.NO_GRAVITY) {
            // With no anchor, any gravity other than NO_GRAVITY is used as given.
            params.gravity = mGravity;
        }
        window.setAttributes(params);
    }

    public static final class Builder {
        private final Activity mActivity;
        private IScreenEnum mScreen;
        private Bundle mBundle;
        private boolean mShowTitle = true;
        private boolean mBottomSheet;
        private View mAnchorView;
        private int mGravity = Gravity.NO_GRAVITY;
        private Integer mBackgroundColor;

        /**
         * Package-private: callers go through ScreenHolderDialog.builder.
         */
        Builder(@NonNull Activity activity) {
            mActivity = activity;
        }

        public Builder screen(@NonNull IScreenEnum screen) {
            mScreen = screen;
            return this;
        }

        /** The callers' style codes (4, 6, 8) name no layout in this tree; the dialog takes the app's dialog theme. */
        public Builder style(int style) {
            return this;
        }

        public Builder showTitle(boolean showTitle) {
            mShowTitle = showTitle;
            return this;
        }

        /**
         * Also turns the title off; a later showTitle(true) turns it back on.
         */
        public Builder bottomSheet() {
            mBottomSheet = true;
            mShowTitle = false;
            return this;
        }

        public Builder bundle(@Nullable Bundle bundle) {
            mBundle = bundle;
            return this;
        }

        public Builder anchorView(@Nullable View anchorView) {
            mAnchorView = anchorView;
            return this;
        }

        public Builder gravity(int gravity) {
            mGravity = gravity;
            return this;
        }

        /** The dialog draws no arrow; the colour is accepted for the callers. */
        public Builder arrowColor(@ColorInt int color) {
            return this;
        }

        public Builder backgroundColor(@ColorInt int color) {
            mBackgroundColor = color;
            return this;
        }

        @NonNull
        public ScreenHolderDialog build() {
            return new ScreenHolderDialog(this);
        }
    }
}
