/*
 * Static array helpers: a linear membership test and a shared empty String array.
 */
package com.cytavex.cdmwizard.util;

import com.google.common.base.Objects;

public final class Arrays {

    private Arrays() { /* no instances */ }

    public static <T> boolean contains(T[] array, T item) {
        for (T i : array) {
            // Null-aware: a null item matches a null element.
            if (Objects.equal(i, item)) {
                return true;
            }
        }
        return false;
    }

    public static final String[] STRING_EMPTY = new String[0];
}
