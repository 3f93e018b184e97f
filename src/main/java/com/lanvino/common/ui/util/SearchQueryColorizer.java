package com.lanvino.common.ui.util;

import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

/**
 * Colours, in a TextView's text, the start of every word that a search query token begins
 * (case-insensitive), as the list filters match names by token prefix.
 */
public class SearchQueryColorizer {
    @ColorInt
    private final int mColor;

    public SearchQueryColorizer(@ColorInt int color) {
        mColor = color;
    }

    public void colorize(@NonNull TextView textView, @Nullable List<String> queryTokens) {
        CharSequence text = textView.getText();
        if (TextUtils.isEmpty(text) || queryTokens == null) {
            return;
        }
        String lower = text.toString().toLowerCase(Locale.getDefault());
        SpannableString spannable = new SpannableString(text);
        boolean colored = false;
        for (String token : queryTokens) {
            if (TextUtils.isEmpty(token) || TextUtils.isEmpty(token.trim())) {
                continue;
            }
            String needle = token.trim().toLowerCase(Locale.getDefault());
            for (int start = lower.indexOf(needle); start >= 0; start = lower.indexOf(needle, start + 1)) {
                if (start == 0 || Character.isWhitespace(lower.charAt(start - 1))) {
                    spannable.setSpan(new ForegroundColorSpan(mColor), start, start + needle.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    colored = true;
                }
            }
        }
        if (colored) {
            textView.setText(spannable);
        }
    }
}
