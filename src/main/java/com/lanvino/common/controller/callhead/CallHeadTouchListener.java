/*
 * Lets the user drag an overlay window with a finger by writing the touch offset into its
 * WindowManager params, and treats a press released within CLICK_TIME as a click. The params
 * object is shared with the code that attached the view, so positions written here stay in it.
 * Touch state lives in fields, so each view needs its own listener.
 */
package com.lanvino.common.controller.callhead;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.lanvino.common.customelements.internal.views.CallHead;

public class CallHeadTouchListener implements View.OnTouchListener {
    /**
     * Milliseconds; a press released sooner than this counts as a click.
     */
    private static final long CLICK_TIME = 200;
    
    private WindowManager.LayoutParams mParams;
    private int mInitialX;
    private int mInitialY;
    private float mInitialTouchX;
    private float mInitialTouchY;
    /**
     * -1 means no press is in progress.
     */
    private long mStartTime = -1;

    private WindowManager mWindowManager;

    public CallHeadTouchListener(WindowManager aWindowManager, WindowManager.LayoutParams aParam){
        mWindowManager = aWindowManager;
        mParams = aParam;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_POINTER_UP:
        case MotionEvent.ACTION_CANCEL:
            // A cancel never clicks. An up counts as a click if it comes soon enough, even after a
            // drag: down at t and up at t+150 ms clicks, while up at t+250 ms only ends the drag.
            if (event.getAction() != MotionEvent.ACTION_CANCEL && mStartTime != -1
                    && System.currentTimeMillis() - mStartTime < CLICK_TIME) {
                // TODO put this to some controller
                CallHead head = (CallHead)v;
                head.performClick();
            }
            // Reset so the next down starts a new timing window.
            mStartTime = -1;
            return true;
        case MotionEvent.ACTION_DOWN:
            // The start time is only set when no press is already in progress.
            if (mStartTime == -1) mStartTime = System.currentTimeMillis();
            //remember the initial position.
            mInitialX = mParams.x;
            mInitialY = mParams.y;
            //get the touch location
            mInitialTouchX = event.getRawX();
            mInitialTouchY = event.getRawY();
            return true;
        case MotionEvent.ACTION_MOVE:
            //Calculate the X and Y coordinates of the view.
            mParams.x = mInitialX + (int) (event.getRawX() - mInitialTouchX);
            mParams.y = mInitialY + (int) (event.getRawY() - mInitialTouchY);
            mWindowManager.updateViewLayout(v, mParams);
            return true;
            }
            // Other actions are not consumed.
            return false;
    }
}
