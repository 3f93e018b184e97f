package com.lanvino.common.uireusable.dataprovider

import java.util.Locale

/**
 * Matches names against a search query the way the list filters do: case-insensitive, every query
 * token must begin some word of the given fields, in any order ("sm jo" matches "John", "Smith").
 * A blank query has no tokens and matches everything.
 */
class FilterQueryMatcher(query: String?) {

    val queryTokens: List<String> = words(query)

    fun isMatch(vararg fields: String?): Boolean {
        val fieldWords = fields.flatMap { words(it) }
        return queryTokens.all { token -> fieldWords.any { it.startsWith(token) } }
    }

    private fun words(text: String?): List<String> =
        text.orEmpty().lowercase(Locale.getDefault()).split(WHITESPACE).filter { it.isNotEmpty() }

    private companion object {
        val WHITESPACE = Regex("\\s+")
    }
}
