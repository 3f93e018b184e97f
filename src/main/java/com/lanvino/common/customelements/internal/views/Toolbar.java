/*
 * Extends the support Toolbar with an optional spinner that is recolored to match the toolbar's
 * solid background and a brand color read from settings. setSpinner installs an adapter that
 * recolors each item view as it is built, registers the toolbar itself as the spinner's selection
 * listener, and makes the spinner visible. Each selection recolors the displayed item and is then
 * forwarded to the caller's listener. The spinner is found only in onFinishInflate, so the spinner
 * methods need a layout that contains the spinner id.
 */
package com.lanvino.common.customelements.internal.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Parcelable;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanvino.common.R;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.util.Log;

import java.util.List;

public class Toolbar extends android.support.v7.widget.Toolbar implements
        AdapterView.OnItemSelectedListener {

    private static final String TAG = "Toolbar";

    private Spinner mSpinner;
    private AdapterView.OnItemSelectedListener mSpinnerListener;
    private boolean mIsSpinnerVisible;

    public Toolbar(Context context) {
        super(context);
        init();
    }

    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public Toolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        Log.d(Toolbar.class.getSimpleName(), "Initializing customized Toolbar");

        //TODO: states are saved on UI thread! Do we save any critical data in our Toolbar?
        //TODO: If we do, let's turn back on that saving
        setSaveEnabled(false);
        // Turning off both flags keeps this view and the views under it out of the parent's
        // state-saving pass, as well as its own.
        setSaveFromParentEnabled(false);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Looked up only after the children are inflated; it stays null if the layout has no view
        // with this id.
        mSpinner = ((Spinner) findViewById(R.id.screen_toolbar_left_spinner));
    }

    @Nullable
    @Override
    public Parcelable onSaveInstanceState() {
        return super.onSaveInstanceState();
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);
    }

    @Deprecated
    //TODO: There should never be any 'set', only 'get'
    public void setSpinnerVisible(boolean visible) {
        // The flag is stored first, and updateSpinnerVisibility then applies it.
        mIsSpinnerVisible = visible;
        updateSpinnerVisibility();
    }

    @Deprecated
    private void updateSpinnerVisibility() {
        if (mIsSpinnerVisible) {
            showSpinner();
        } else {
            hideSpinner();
        }
        // Switching between GONE and VISIBLE changes how the toolbar's children are measured, so a
        // new layout pass is requested.
        requestLayout();
        invalidate();
    }

    @Deprecated
    public void hideSpinner() {
        mSpinner.setVisibility(View.GONE);
    }

    @Deprecated
    public void showSpinner() {
        mSpinner.setVisibility(View.VISIBLE);
        // Each show replaces the spinner's layout params, including any set by centerSpinner: wrap
        // width, full height, aligned to the end and centered vertically.
        android.support.v7.widget.Toolbar.LayoutParams lp = new android.support.v7.widget.Toolbar.LayoutParams(
                android.support.v7.widget.Toolbar.LayoutParams.WRAP_CONTENT,
                android.support.v7.widget.Toolbar.LayoutParams.MATCH_PARENT,
                Gravity.END | Gravity.CENTER_VERTICAL); //TODO: align according to the theme
        mSpinner.setLayoutParams(lp);
    }

    @Deprecated
    public void centerSpinner() {
        android.support.v7.widget.Toolbar.LayoutParams flp = new android.support.v7.widget.Toolbar.LayoutParams(
                android.support.v7.widget.Toolbar.LayoutParams.WRAP_CONTENT,
                android.support.v7.widget.Toolbar.LayoutParams.MATCH_PARENT,
                Gravity.CENTER);
        // Centers the spinner with a small left margin; visibility is left unchanged.
        flp.leftMargin = getContext().getResources().getDimensionPixelSize(R.dimen.spacing_small);
        mSpinner.setLayoutParams(flp);
    }

    @Deprecated
    private Drawable makeSpinnerLayers(Drawable background, @ColorInt int apiColorDrawable, int newColor) {

        //TODO: Handle older API levels, where xml drawable is set
        LayerDrawable layers = (LayerDrawable) getResources().getDrawable(R.drawable.spinner_background);

        if (layers == null) {
            Log.d(TAG, "Spinner drawable can't be found! Not coloring the background..");
            return null;
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            layers.setDrawableByLayerId(R.id.spinner_background_layer, background);
            //TODO: Colorize arrow. NOTE: you can use existing Coloring methods to produce a transformed arrow drawable.
            //TODO: handle other APIs in Coloring if any new created
        }

        return layers;
    }

    @Deprecated
    public void recolorSpinner() {
        // A plain ColorDrawable background is needed because its color is read below; any other
        // background leaves the spinner untouched.
        if (!(getBackground() instanceof ColorDrawable)) { return; }

        Controllers controllers = Controllers.get();
        int apiColorDrawable = ((ColorDrawable) getBackground()).getColor();
        // The brand color is decoded from the ColorBrandDefault setting string.
        int color = Coloring.get().decodeColor(controllers.settings.getStr(ESetting.ColorBrandDefault));
        Drawable background = Coloring.get().createBackgroundDrawable(Color.TRANSPARENT, color, color, true);
        Drawable spinnerBackground = makeSpinnerLayers(background, apiColorDrawable, color);
        mSpinner.setBackground(spinnerBackground);
    }

    private void recolorSpinnerItem(@ColorInt int apiColorDrawable, @Nullable TextView v, boolean forceLayers) {
        if (v == null) {
            return;
        }

        Controllers controllers = Controllers.get();
        int brandColor = Coloring.get().decodeColor(controllers.settings.getStr(ESetting.ColorBrandDefault));
        // Normal text uses a color that contrasts with the toolbar color, and the state list pairs
        // it with the brand color.
        int normalColor = Coloring.get().getContrastColor(apiColorDrawable);
        Drawable mColorDrawable = Coloring.get().createBackgroundDrawable(apiColorDrawable, brandColor, brandColor, true);
        ColorStateList textColor = Coloring.get().createContrastStateColors(normalColor, brandColor);
        // false comes from onItemSelected and sets both background and text color; true comes from
        // the adapter's getView and sets only the layered background.
        if (!forceLayers) {
                v.setBackground(mColorDrawable);
                v.setTextColor(textColor);
        } else {
            //TODO: find a way to call new method even for older APIs where xml handles the selector states. Refactor!
            v.setBackground(makeSpinnerLayers(mColorDrawable, apiColorDrawable, brandColor));
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Child 0 is the view that shows the current selection, and it is recolored before the
        // event is forwarded.
        TextView tv = (TextView) parent.getChildAt(0);
        if (getBackground() instanceof ColorDrawable) {
            int apiColorDrawable = ((ColorDrawable) getBackground()).getColor();

            recolorSpinnerItem(apiColorDrawable, tv, false);
        }
        if (mSpinnerListener != null) {
            mSpinnerListener.onItemSelected(parent, view, position, id);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        if (mSpinnerListener != null) {
            mSpinnerListener.onNothingSelected(parent);
        }
    }

    @Deprecated //TODO: Cannot imagine a scenario of initializing spinner elements at screen setup. This should be handled in screen fragment!
    public void setSpinner(@NonNull Context context, @NonNull List<String> items, @NonNull AdapterView.OnItemSelectedListener listener) {
        // The listener is stored before the empty check, so an empty list still replaces it while
        // the adapter and visibility stay as they were.
        mSpinnerListener = listener;

        if (items.isEmpty()) { return; }

        // White is used when the toolbar background is not a plain color.
        @ColorInt int apiColorDrawable = Color.WHITE;

        if (getBackground() instanceof ColorDrawable) {
            apiColorDrawable = ((ColorDrawable) getBackground()).getColor();
        }
        // Copied to a final local so the anonymous adapter can capture it; the color is fixed when
        // setSpinner runs.
        final int finalApiColor = apiColorDrawable;
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
                R.layout.toolbar_spinner_item, items) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                TextView tv = (TextView) super.getView(position, convertView, parent);
                recolorSpinnerItem(finalApiColor, tv, true);
                return tv;
            }
        };
        adapter.setDropDownViewResource(R.layout.toolbar_spinner_item_dropdown);
        mSpinner.setAdapter(adapter);
        // The toolbar listens itself so it can recolor the selected item before forwarding to
        // mSpinnerListener.
        mSpinner.setOnItemSelectedListener(this);

        setSpinnerVisible(true);
    }

    @Deprecated
    @Nullable //TODO: nullable! Consider isSpinnerVisible()
    public Spinner getSpinner() {
        // Null when the inflated layout has no spinner.
        return mSpinner;
    }
}
