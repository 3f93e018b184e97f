/*
 * Each check throws at once when it fails and does nothing otherwise.
 */
package com.lanvino.common.util;

/** Argument and state checks that throw. */
public final class Preconditions {
    private Preconditions() {
    }

    public static void checkState(boolean expression, String message) {
        if (!expression) {
            throw new IllegalStateException(message);
        }
    }

    public static <T> T checkNotNull(T reference, String message) {
        if (reference == null) {
            throw new NullPointerException(message);
        }
        // The reference is returned unchanged, so a check can wrap an assignment inline.
        return reference;
    }
}
