/*
 * An immutable holder where null means missing; callers test getHasValue before get.
 */
package com.lanvino.common.util;

import java.util.NoSuchElementException;

/** A value that may be missing. */
public final class Optional<T> {
    /**
     * One shared empty instance; missing() casts it to any T, which holds because it stores no
     * value.
     */
    private static final Optional<?> MISSING = new Optional<>(null);

    private final T mValue;

    private Optional(T value) {
        mValue = value;
    }

    @SuppressWarnings("unchecked")
    public static <T> Optional<T> missing() {
        return (Optional<T>) MISSING;
    }

    public static <T> Optional<T> fromNullable(T value) {
        return value == null ? Optional.<T>missing() : new Optional<>(value);
    }

    public boolean getHasValue() {
        return mValue != null;
    }

    public T get() {
        if (mValue == null) {
            // Reading an empty holder throws rather than giving null.
            throw new NoSuchElementException("value is missing");
        }
        return mValue;
    }
}
