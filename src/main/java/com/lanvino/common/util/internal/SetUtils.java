/*
 * Builds new HashSets for intersection and union by copying the first set and then keeping or
 * adding the second set's elements, so neither argument is modified.
 */
package com.lanvino.common.util.internal;

import java.util.HashSet;
import java.util.Set;

/** Set operations that leave their arguments unchanged. */
public final class SetUtils {
    private SetUtils() {
    }

    public static <T> Set<T> intersection(Set<T> a, Set<T> b) {
        Set<T> result = new HashSet<>(a);
        result.retainAll(b);
        return result;
    }

    public static <T> Set<T> union(Set<T> a, Set<T> b) {
        Set<T> result = new HashSet<>(a);
        result.addAll(b);
        return result;
    }
}
