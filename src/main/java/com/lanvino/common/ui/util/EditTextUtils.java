package com.lanvino.common.ui.util;

import android.support.annotation.NonNull;
import android.widget.EditText;

/** EditText helpers. */
public final class EditTextUtils {
    private EditTextUtils() {
    }

    /** Focuses the field and keeps the cursor/selection where it was (focus may move it to the start). */
    public static void requestFocusAndPreserveSelection(@NonNull EditText editText) {
        int start = editText.getSelectionStart();
        int end = editText.getSelectionEnd();
        editText.requestFocus();
        int length = editText.length();
        if (start >= 0 && end >= 0 && start <= length && end <= length) {
            editText.setSelection(start, end);
        } else {
            editText.setSelection(length);
        }
    }
}
