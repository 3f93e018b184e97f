package com.lanvino.common.util

/** Turns typed emoticons such as ":)" into their Unicode emoji before a message is sent. */
object EmoticonUtils {
    private val EMOTICONS = linkedMapOf(
            ":-)" to "\uD83D\uDE42", ":)" to "\uD83D\uDE42",
            ":-(" to "\uD83D\uDE41", ":(" to "\uD83D\uDE41",
            ":-D" to "\uD83D\uDE03", ":D" to "\uD83D\uDE03",
            ";-)" to "\uD83D\uDE09", ";)" to "\uD83D\uDE09",
            ":-P" to "\uD83D\uDE1B", ":P" to "\uD83D\uDE1B", ":p" to "\uD83D\uDE1B",
            ":-O" to "\uD83D\uDE2E", ":O" to "\uD83D\uDE2E", ":o" to "\uD83D\uDE2E",
            ":'(" to "\uD83D\uDE22", ":-*" to "\uD83D\uDE18", ":*" to "\uD83D\uDE18",
            "<3" to "\u2764\uFE0F", "8-)" to "\uD83D\uDE0E", ":-|" to "\uD83D\uDE10", ":|" to "\uD83D\uDE10")

    /** Only emoticons standing alone between spaces (or the text's ends) are replaced, so "http://x" stays. */
    @JvmStatic
    fun injectEmoticons(text: String): String =
            text.split(" ").joinToString(" ") { EMOTICONS[it] ?: it }
}
