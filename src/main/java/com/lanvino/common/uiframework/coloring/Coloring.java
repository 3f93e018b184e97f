/*
 * Turns colour setting strings into ARGB ints and builds the tinted drawables, state lists and
 * customizers that brand toolbars, tab bars and rows. One instance is shared through create, get
 * and destroy. get throws until create has run and again after destroy, and create replaces any
 * earlier instance. The context supplies animation durations and is passed, with the controller,
 * to each customizer built here.
 */
package com.lanvino.common.uiframework.coloring;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.uiframework.branding.AbstractCustomizer;
import com.lanvino.common.uiframework.branding.TabLayoutCustomizer;
import com.lanvino.common.uiframework.branding.ToolbarCustomizer;
import com.lanvino.common.util.Log;

/**
 * Colour helpers for branding: decoding colour settings, contrast colours, tinted drawables and
 * state lists, and the customizer for a kind of view. Created by the Controller.
 */
public final class Coloring {

    private static final String TAG = "Coloring";
    /**
     * These state sets are shared by every state list built here. STATE_DEFAULT is empty and so
     * matches any state, which is why it is always added last.
     */
    private static final int[] STATE_PRESSED = {android.R.attr.state_pressed};
    private static final int[] STATE_SELECTED = {android.R.attr.state_selected};
    private static final int[] STATE_ACTIVATED = {android.R.attr.state_activated};
    private static final int[] STATE_DEFAULT = {};

    private static Coloring sInstance;

    private final Context mContext;
    private final IController mController;

    private Coloring(@NonNull Context context, @NonNull IController controller) {
        mContext = context;
        mController = controller;
    }

    /**
     * Any existing instance is replaced, not reused.
     */
    public static synchronized void create(@NonNull Context context, @NonNull IController controller) {
        sInstance = new Coloring(context, controller);
    }

    @NonNull
    public static synchronized Coloring get() {
        if (sInstance == null) {
            throw new IllegalStateException("Coloring is not created");
        }
        return sInstance;
    }

    public static synchronized void destroy() {
        sInstance = null;
    }

    /** "#RRGGBB", "#AARRGGBB" or the same without '#'; anything else is transparent. */
    @ColorInt
    public int decodeColor(@Nullable String color) {
        if (TextUtils.isEmpty(color)) {
            return Color.TRANSPARENT;
        }
        // Surrounding spaces are ignored, and a '0x' or '0X' prefix is stripped as well as '#'.
        String value = color.trim();
        if (value.startsWith("#")) {
            value = value.substring(1);
        } else if (value.startsWith("0x") || value.startsWith("0X")) {
            value = value.substring(2);
        }
        try {
            long parsed = Long.parseLong(value, 16);
            // Six or fewer digits get a full alpha byte: "#3366CC" becomes 0xFF3366CC, while
            // "80FF0000" keeps its 0x80 alpha. A short "FFF" becomes 0xFF000FFF, not white.
            if (value.length() <= 6) {
                parsed |= 0xFF000000L;
            }
            // The cast keeps the low 32 bits of the parsed value.
            return (int) parsed;
        } catch (NumberFormatException e) {
            Log.w(TAG, "Not a colour: " + color);
            return Color.TRANSPARENT;
        }
    }

    /** Black or white, whichever reads better on the colour. */
    @ColorInt
    public int getContrastColor(@ColorInt int color) {
        // A weighted sum of red, green and blue is scaled to 0..1, and alpha is ignored. Yellow
        // (255,255,0) gives 0.886 and black; pure green gives 0.587 and white.
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance > 0.6 ? Color.BLACK : Color.WHITE;
    }

    /** A tinted copy of the drawable (null stays null). */
    @Nullable
    public Drawable colorDrawable(@Nullable Drawable drawable, @ColorInt int color) {
        if (drawable == null) {
            return null;
        }
        // mutate() keeps the filter from reaching other drawables that share this one's constant
        // state. The filter lands on the drawable that was passed in, which is what is returned.
        Drawable copy = drawable.mutate();
        // SRC_IN paints the colour only where the drawable has pixels, keeping its shape and
        // alpha.
        copy.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return copy;
    }

    /** The drawable wrapped so that it follows the colour state list. */
    @Nullable
    public Drawable colorDrawableWrap(@Nullable Drawable drawable, @NonNull ColorStateList colors) {
        if (drawable == null) {
            return null;
        }
        // Wrapping the mutated drawable lets DrawableCompat apply the tint list on older platforms
        // as well as newer ones.
        Drawable wrapped = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTintList(wrapped, colors);
        return wrapped;
    }

    @NonNull
    public Drawable createBackgroundDrawable(@ColorInt int normal, @ColorInt int pressed, @ColorInt int selected, boolean fade) {
        return createBackgroundDrawable(normal, pressed, selected, fade, null);
    }

    /** A state list: pressed, then selected/activated, then normal; fade animates the change. */
    @NonNull
    public Drawable createBackgroundDrawable(@ColorInt int normal, @ColorInt int pressed, @ColorInt int selected,
                                             boolean fade, @Nullable Rect bounds) {
        // A StateListDrawable shows the first added entry whose states match. So pressed wins over
        // selected, and the empty default must come last or it would shadow the rest.
        StateListDrawable states = new StateListDrawable();
        states.addState(STATE_PRESSED, new ColorDrawable(pressed));
        states.addState(STATE_SELECTED, new ColorDrawable(selected));
        states.addState(STATE_ACTIVATED, new ColorDrawable(selected));
        states.addState(STATE_DEFAULT, new ColorDrawable(normal));
        if (fade) {
            // The system short animation time sets both fade directions.
            int duration = mContext.getResources().getInteger(android.R.integer.config_shortAnimTime);
            states.setEnterFadeDuration(duration);
            states.setExitFadeDuration(duration);
        }
        if (bounds != null) {
            states.setBounds(bounds);
        }
        return states;
    }

    /** Text colours: the brand colour while pressed or selected, the normal colour otherwise. */
    @NonNull
    public ColorStateList createContrastStateColors(@ColorInt int normal, @ColorInt int brand) {
        // States are matched in order, as in the drawable lists: pressed, selected and activated
        // all give brand, and anything else gives normal.
        return new ColorStateList(
                new int[][]{STATE_PRESSED, STATE_SELECTED, STATE_ACTIVATED, STATE_DEFAULT},
                new int[]{brand, brand, brand, normal});
    }

    /** The drawable in the foreground colour, in the brand colour while pressed (null stays null). */
    @Nullable
    public Drawable createContrastStateDrawable(@ColorInt int foreground, @ColorInt int brand, boolean fade,
                                                @Nullable Drawable drawable) {
        // Two separate copies need a constant state. Without one, the drawable is simply tinted in
        // the foreground colour and has no pressed state.
        if (drawable == null || drawable.getConstantState() == null) {
            return drawable == null ? null : colorDrawable(drawable, foreground);
        }
        StateListDrawable states = new StateListDrawable();
        // Each state gets its own new drawable from the constant state, so tinting one copy cannot
        // change the other.
        states.addState(STATE_PRESSED, colorDrawable(drawable.getConstantState().newDrawable().mutate(), brand));
        states.addState(STATE_DEFAULT, colorDrawable(drawable.getConstantState().newDrawable().mutate(), foreground));
        if (fade) {
            int duration = mContext.getResources().getInteger(android.R.integer.config_shortAnimTime);
            // Only the exit fade is set: the newly matched drawable shows at once, while the one
            // being left fades out.
            states.setExitFadeDuration(duration);
        }
        return states;
    }

    /** The customizer that brands views of the class (toolbars and tab bars). */
    @NonNull
    public AbstractCustomizer getCustomizer(@NonNull Class<?> viewClass) {
        // Toolbar is checked first, and subclasses match too. Any other class throws
        // IllegalArgumentException.
        if (Toolbar.class.isAssignableFrom(viewClass)) {
            return new ToolbarCustomizer(mContext, mController);
        }
        if (TabLayout.class.isAssignableFrom(viewClass)) {
            return new TabLayoutCustomizer(mContext,
                    (ISettingsCtrlActions) mController.getSettingsCtrl().getEvents());
        }
        throw new IllegalArgumentException("No customizer for " + viewClass.getName());
    }
}
