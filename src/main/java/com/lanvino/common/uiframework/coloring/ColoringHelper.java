package com.lanvino.common.uiframework.coloring;

import android.content.res.Resources;
import android.support.annotation.NonNull;

import com.lanvino.common.controller.settings.ISettingsCtrlActions;

/**
 * Holds the resources and colour settings while the Controller lives (init at its start,
 * destroy at its end). Nothing in the tree reads more than that yet.
 */
public final class ColoringHelper {

    private static Resources sResources;
    private static ISettingsCtrlActions sSettings;

    private ColoringHelper() {
    }

    public static synchronized void init(@NonNull Resources resources, @NonNull ISettingsCtrlActions settings) {
        sResources = resources;
        sSettings = settings;
    }

    public static synchronized void destroy() {
        sResources = null;
        sSettings = null;
    }
}
