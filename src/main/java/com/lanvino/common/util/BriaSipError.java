package com.lanvino.common.util;

import android.content.Context;

/** A SIP error (status code and the server's text) and the message a user is shown for it. */
public class BriaSipError {
    private final int mCode;
    private final String mMessage;

    public BriaSipError(int code, String message) {
        mCode = code;
        mMessage = message;
    }

    /**
     * With branded SIP errors on, the standard text for a known code ("403 Forbidden"); otherwise, or for an
     * unknown code, "" so that the caller keeps the server's text.
     */
    public String getUserMsg(Context context, boolean brandedSipErrors) {
        if (!brandedSipErrors) {
            return "";
        }
        String text = Utils.Text.getSIPErrorString(context, mCode, null);
        return text != null && text.startsWith(String.valueOf(mCode) + " ") ? LocalString.getBrandedString(context, text) : "";
    }
}
