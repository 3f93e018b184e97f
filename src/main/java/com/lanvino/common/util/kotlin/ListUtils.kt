/*
 * Exposes Kotlin filtering and first-match lookup as @JvmStatic methods so Java callers can use
 * them as static calls.
 */
package com.lanvino.common.util.kotlin

object ListUtils {
    @JvmStatic
    fun <E> filter(iterable: Iterable<E>, predicate: (E) -> Boolean): List<E> = iterable.filterTo(ArrayList(), predicate)
    @JvmStatic
    fun <E> firstOrNull(iterable: Iterable<E>, predicate: (E) -> Boolean): E? = iterable.firstOrNull(predicate)
    @JvmStatic
    fun <E> firstOrNull(array: Array<E>, predicate: (E) -> Boolean): E? = array.firstOrNull(predicate)
}
