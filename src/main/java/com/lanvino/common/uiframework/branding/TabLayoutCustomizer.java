/*
 * Reads the background, brand and foreground colour settings, decodes them through Coloring, and
 * paints a TabLayout's bar, indicator and tab text. The target must be set before applyChanges,
 * and any other kind of target is logged and left alone.
 */
package com.lanvino.common.uiframework.branding;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.graphics.ColorUtils;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.util.Log;

/** Colours a TabLayout: nav-bar background, brand-coloured indicator and selected tab text. */
public class TabLayoutCustomizer extends AbstractCustomizer {

    private static final String TAG = "TabLayoutCustomizer";

    private final ISettingsCtrlActions mSettings;

    public TabLayoutCustomizer(@NonNull Context context, @NonNull ISettingsCtrlActions settings) {
        super(context);
        mSettings = settings;
    }

    @Override
    public void applyChanges() {
        if (!(mTarget instanceof TabLayout)) {
            Log.w(TAG, "Target is not a TabLayout: " + mTarget);
            return;
        }
        Coloring coloring = Coloring.get();
        TabLayout tabs = (TabLayout) mTarget;
        int background = coloring.decodeColor(mSettings.getStr(mBackgroundColor));
        int brand = coloring.decodeColor(mSettings.getStr(ESetting.ColorBrandDefault));
        // Example: a white bar (luminance 1.0 > 0.6) with no foreground setting gets black text
        // from getContrastColor.
        int foreground = mIsInverse || mForegroundColor == ESetting.ColorTransparent
                ? coloring.getContrastColor(background)
                : coloring.decodeColor(mSettings.getStr(mForegroundColor));
        // a brand colour equal to the bar's would hide the selection: the contrast colour marks it then
        int selected = brand == background ? foreground : brand;
        tabs.setBackgroundColor(background);
        tabs.setSelectedTabIndicatorColor(selected);
        // When brand equals background, unselected tabs take the foreground at alpha 0xB0 (about
        // 69%) and the selected tab takes the full foreground, so the two still differ. Otherwise
        // unselected tabs use the foreground and the selected tab uses the brand colour.
        tabs.setTabTextColors(brand == background ? ColorUtils.setAlphaComponent(foreground, 0xB0) : foreground, selected);
    }
}
