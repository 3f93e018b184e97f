package com.lanvino.common.uireusable.datatypes

/** A list item with an identity that survives reloads (used for selections). */
interface IdentifiableDataItem {
    val uniqueIdentifier: String
}
