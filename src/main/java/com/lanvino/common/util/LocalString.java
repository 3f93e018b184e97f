package com.lanvino.common.util;

import android.content.Context;
import android.support.annotation.StringRes;

/**
 * Texts with the build's branding: {@code %BRAND%}, {@code %VENDOR%} and {@code %VERSION%} in a text are replaced
 * by the build's brand, vendor and full version.
 */
public final class LocalString {
    private LocalString() {
    }

    public static String getBrandedString(Context context, String text) {
        if (text == null || text.indexOf('%') < 0) {
            return text;
        }
        String result = text.replace("%BRAND%", Utils.Build.getBrandName(context))
                .replace("%VENDOR%", Utils.Build.getVendorName(context));
        return result.contains("%VERSION%") ? result.replace("%VERSION%", Utils.Build.getFullVersion(context)) : result;
    }

    /** The string resource, branded. */
    public static String getExtStr(Context context, @StringRes int resId) {
        return getBrandedString(context, context.getString(resId));
    }
}
