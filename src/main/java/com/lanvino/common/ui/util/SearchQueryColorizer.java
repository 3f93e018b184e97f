/*
 * Highlights query matches in a TextView by putting a coloured span on every place where a query
 * token starts a word, ignoring case. The TextView's current text is wrapped in a SpannableString,
 * so spans it already had stay. Example: text "Anna Smith" with tokens ["sm"] colours "Sm", but
 * "mi" would colour nothing, because it is not at a word start.
 */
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
        // No text, or no token list, leaves the view untouched.
        if (TextUtils.isEmpty(text) || queryTokens == null) {
            return;
        }
        String plain = text.toString();
        SpannableString spannable = new SpannableString(text);
        boolean colored = false;
        for (String token : queryTokens) {
            // Blank tokens are skipped; others are trimmed before matching, so " an " matches like
            // "an".
            if (TextUtils.isEmpty(token) || TextUtils.isEmpty(token.trim())) {
                continue;
            }
            String needle = token.trim().toLowerCase(Locale.getDefault());
            // A match counts only at index 0 or right after whitespace, and every such place is
            // coloured, so a token can mark several words.
            for (int start = 0; start + needle.length() <= plain.length(); start++) {
                if (plain.regionMatches(true, start, needle, 0, needle.length())
                        && (start == 0 || Character.isWhitespace(plain.charAt(start - 1)))) {
                    spannable.setSpan(new ForegroundColorSpan(mColor), start, start + needle.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    colored = true;
                }
            }
        }
        // The text is replaced only when at least one span was added, which avoids resetting the
        // view for nothing.
        if (colored) {
            textView.setText(spannable);
        }
    }
}
