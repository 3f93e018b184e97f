package com.lanvino.common.util

import android.content.Context
import android.text.util.Linkify
import android.widget.TextView

/** Links in message texts: which rows get them, and the form a found address is opened in. */
object LinkifyUtils {
    /** Incoming (0) and outgoing (1) text messages carry links; dates, events and transfers do not. */
    @JvmStatic
    fun isLinksSupportedFor(context: Context, messageType: Int): Boolean = messageType == 0 || messageType == 1

    @JvmStatic
    fun addLinks(target: TextView) {
        Linkify.addLinks(target, Linkify.WEB_URLS or Linkify.EMAIL_ADDRESSES or Linkify.PHONE_NUMBERS)
    }

    /** An address found without a scheme ("example.com/a") is opened over http; the scheme is lower-cased. */
    @JvmStatic
    fun transformUrl(url: String): String {
        val colon = url.indexOf("://")
        return if (colon < 0) "http://$url" else url.substring(0, colon).toLowerCase() + url.substring(colon)
    }
}
