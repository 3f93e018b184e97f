package com.lanvino.common.util.im

/** Cuts a message to the length the SDK takes, never between the two halves of a surrogate pair. */
object SdkStringCutter {
    @JvmStatic
    fun truncate(text: String, maxLength: Int): String {
        if (text.length <= maxLength) return text
        val end = if (maxLength > 0 && Character.isHighSurrogate(text[maxLength - 1])) maxLength - 1 else maxLength
        return text.substring(0, end)
    }
}
