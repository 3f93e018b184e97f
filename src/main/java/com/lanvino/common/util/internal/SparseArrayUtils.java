/*
 * Copies a SparseArray's values into a new ArrayList by walking indexes 0 to size()-1 with
 * valueAt, which yields them in ascending key order.
 */
package com.lanvino.common.util.internal;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

/** SparseArray helpers. */
public final class SparseArrayUtils {
    private SparseArrayUtils() {
    }

    /** The values in key order. */
    public static <T> List<T> toList(SparseArray<T> array) {
        // The list is presized, so adding all the values never regrows it.
        List<T> list = new ArrayList<>(array.size());
        for (int i = 0; i < array.size(); i++) {
            list.add(array.valueAt(i));
        }
        return list;
    }
}
