/*
 * Swaps a TextView's colour between two fixed values as a touch goes down and ends. This gives
 * press feedback without a colour state list.
 */
package com.lanvino.common.uiframework.branding;

import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/** Shows a text in the brand colour while it is touched and in its normal colour otherwise. */
public class ColoringTouchListener implements View.OnTouchListener {

    private final TextView mTextView;
    private final int mNormalColor;
    private final int mTouchedColor;

    public ColoringTouchListener(@NonNull TextView textView, @ColorInt int normalColor, @ColorInt int touchedColor) {
        mTextView = textView;
        mNormalColor = normalColor;
        mTouchedColor = touchedColor;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The masked action drops pointer index bits, so a second finger arrives as
        // ACTION_POINTER_DOWN and doesn't match. CANCEL restores the colour when the gesture is
        // taken away, for example by a scrolling parent.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mTextView.setTextColor(mTouchedColor);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mTextView.setTextColor(mNormalColor);
                break;
            default:
                break;
        }
        // Returning false leaves the event unconsumed, so the view's own touch and click handling
        // still runs.
        return false;
    }
}
