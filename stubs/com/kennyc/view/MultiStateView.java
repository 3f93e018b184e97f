/** Stand-in for com.kennyc:multistateview (not served): a frame showing its content or the view set for the current state. */
package com.kennyc.view;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

public class MultiStateView extends FrameLayout {
    public static final int VIEW_STATE_CONTENT = 0;
    public static final int VIEW_STATE_ERROR = 1;
    public static final int VIEW_STATE_EMPTY = 2;
    public static final int VIEW_STATE_LOADING = 3;

    private final SparseArray<View> mStateViews = new SparseArray<>();
    private int mViewState = VIEW_STATE_CONTENT;

    public MultiStateView(Context context) {
        super(context);
    }

    public MultiStateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Inflates the layout as the view of a non-content state, replacing the previous one. */
    public void setViewForState(@LayoutRes int layoutRes, int state) {
        View old = mStateViews.get(state);
        if (old != null) {
            removeView(old);
        }
        View view = LayoutInflater.from(getContext()).inflate(layoutRes, this, false);
        mStateViews.put(state, view);
        addView(view);
        update();
    }

    @Nullable
    public View getView(int state) {
        if (state == VIEW_STATE_CONTENT) {
            for (int i = 0; i < getChildCount(); i++) {
                if (mStateViews.indexOfValue(getChildAt(i)) < 0) {
                    return getChildAt(i);
                }
            }
            return null;
        }
        return mStateViews.get(state);
    }

    public int getViewState() {
        return mViewState;
    }

    public void setViewState(int state) {
        mViewState = state;
        update();
    }

    private void update() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int index = mStateViews.indexOfValue(child);
            int childState = index < 0 ? VIEW_STATE_CONTENT : mStateViews.keyAt(index);
            child.setVisibility(childState == mViewState ? VISIBLE : GONE);
        }
    }
}
