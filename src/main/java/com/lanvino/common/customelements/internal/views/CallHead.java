/*
 * Shows a call as a circular avatar: a scaled, circle-cropped and shadowed image fills the layout,
 * and a small state icon is pinned to its bottom-right corner. The constructor stores the
 * controller, then the head data (which also sets the view id), and only then builds the child
 * views. setHeadImage turns a raw bitmap into the displayed image through getCircleBitmap and
 * addShadow. Equality and hashing go by the head data alone, and a click is forwarded to the
 * head's activate.
 */
package com.lanvino.common.customelements.internal.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lanvino.common.R;
import com.lanvino.common.controller.callhead.CallHeadData;
import com.lanvino.common.controller.callhead.ICallHeadCtrlActions;
import com.lanvino.common.util.Log;

@SuppressLint("ViewConstructor")
public class CallHead extends RelativeLayout {

    public static final String ACTIVITY_ANIM_KEY = "CALL_HEAD_ACTIVITY_ANIM";
    public static final int SHADOW_COLOR = 0x90000000;
    public static final double IMAGE_MARGIN = 0.1;

    // Call head types
    private static final int INVALID = -1;
    private static final int IN_CALL = 0;
    private static final int ON_HOLD = 1;
    private static final int VIDEO = 2;

    // 72dp, computed from the display density
    private int mSize;
    private CallHeadData mHead;
    private ICallHeadCtrlActions mCallHeadC;

    private ImageView mIcon;
    private ImageView mImage;

    public CallHead(Context context, CallHeadData head, ICallHeadCtrlActions controller) {
        super(context);
        // 72dp converted to pixels; at density 2.0 this gives 144 px, the base for the image, icon
        // and shadow sizes.
        mSize = (int) (72 * this.getResources().getDisplayMetrics().density);
        setController(controller);
        setHead(head);
        initializeHeadViews(context);

        if (mHead == null) {
            throw new IllegalArgumentException("CallHead must be non-null!");
        }
    }

    /**
     * Call this after controller & head are set!
     */
    private void initializeHeadViews(Context context) {

        mImage = new ImageView(context);
        mIcon = new ImageView(context);

        mImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        mIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        // The image fills the whole layout and is added first, so the icon added later is drawn
        // above it.
        LayoutParams imageViewParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addView(mImage, imageViewParams);

        updateIcon();

        LayoutParams iconParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The icon is a third of the head size; with mSize 144 it is 48 x 48 px.
        iconParams.width = mSize / 3;
        iconParams.height = mSize / 3;
        iconParams.addRule(ALIGN_PARENT_BOTTOM);
        iconParams.addRule(ALIGN_PARENT_RIGHT);
        addView(mIcon, iconParams);
        mIcon.bringToFront();
    }

    public void setController(ICallHeadCtrlActions controller) {
        this.mCallHeadC = controller;
    }

    public CallHeadData getHead() {
        return mHead;
    }

    public void setHead(CallHeadData head) {
        this.mHead = head;
        // The view id comes from the head's hash, so heads with equal data get the same id.
        setId(mHead.hashCode());
    }

    public void setHeadImage(Bitmap aBitmap) {
        if (aBitmap == null) {
            return;
        }

        // Scaled to a square two pixels smaller than mSize (144 gives 142 x 142); addShadow then
        // makes the final bitmap larger than that.
        aBitmap = getCircleBitmap(Bitmap.createScaledBitmap(aBitmap, mSize - 2, mSize - 2, true));

        mImage.setImageBitmap(aBitmap);
        invalidate();
        requestLayout(); // Just in case
    }

    public void updateIcon() {
        switch (getCurrentHeadState()) {
            case IN_CALL:
                mIcon.setImageResource(R.drawable.fab_oncall_notification);
                break;
            case ON_HOLD:
                mIcon.setImageResource(R.drawable.fab_onhold_notification);
                break;
            case VIDEO:
                mIcon.setImageResource(R.drawable.fab_videocall_notification);
                break;
            default:
                mIcon.setImageResource(R.drawable.fab_oncall_notification);
        }
    }

    @SuppressLint ("NewApi")
    public Bitmap getCircleBitmap(Bitmap aBitmap) {
        if (aBitmap == null) {
            return null;
        }

        try {
            final int width = aBitmap.getWidth();
            final int height = aBitmap.getHeight();

            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);

            Path clipPath = new Path();
            // For a 142 px square the circle is centered at 70.5 with radius 71.
            clipPath.addCircle(((float)width - 1) / 2,
                    ((float)height - 1) / 2,
                    Math.min(width, height) / 2f,
                    Path.Direction.CCW);

            // Clipping before the draw leaves every pixel outside the circle transparent in the
            // ARGB_8888 bitmap.
            canvas.clipPath(clipPath);
            canvas.drawBitmap(aBitmap,
                    new Rect(0, 0, aBitmap.getWidth(), aBitmap.getHeight()),
                    new Rect(0, 0, width, height),
                    new Paint(Paint.FILTER_BITMAP_FLAG));

            bitmap = addShadow(bitmap);

            return bitmap;
        } catch (OutOfMemoryError e) {
            Log.e(View.class.getSimpleName(), "Out of memory while cropping to circle", e);
            Toast.makeText(getContext(), "Low memory", Toast.LENGTH_SHORT).show();
            return aBitmap;
        }
    }

    /**
     * Draws the shadow behind the circular bitmap parameter.  Radius setting is 1/10 of target size.
     */
    private Bitmap addShadow(Bitmap bitmap) {
        // With mSize 144: radius = (int) 14.4 = 14 and shadowSize = 7, so a 142 px image becomes a
        // 156 px result drawn at offset 7, with a 7 px margin on each side for the blur.
        int radius = (int) (IMAGE_MARGIN * mSize);
        int shadowSize = radius / 2;
        // The alpha-only mask of the circle is painted in the shadow color, and the OUTER blur
        // spreads it only outside the shape.
        Bitmap shadow = bitmap.extractAlpha();
        Bitmap result = Bitmap.createBitmap(
                bitmap.getWidth() + radius,
                bitmap.getHeight() + radius,
                Bitmap.Config.ARGB_8888);        
        Canvas c = new Canvas(result);
        
        Paint p = new Paint();
        p.setColor(SHADOW_COLOR);
        p.setMaskFilter(new BlurMaskFilter(shadowSize, BlurMaskFilter.Blur.OUTER));
        c.drawBitmap(shadow, shadowSize, shadowSize, p);        
        // The original is drawn over the shadow at the same offset, so the shadow shows only
        // around its edge.
        c.drawBitmap(bitmap, shadowSize, shadowSize, null); // draw original image        
        return result;
    }

    private int getCurrentHeadState() {
        // TODO implement
        return IN_CALL;
    }

    @Override
    public String toString() {
        return "CallHeadImage[" + getId() + "]:" + mHead.toString();
    }

    @Override
    public boolean performClick() {
        // The base call still runs any click listener; then the head is activated, and the click
        // always counts as handled.
        super.performClick();
        mHead.activate();
        return true;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CallHead aHead = (CallHead) o;

        return mHead.equals(aHead.mHead);

    }

    @Override
    public int hashCode() {
        return mHead.hashCode();
    }

}
