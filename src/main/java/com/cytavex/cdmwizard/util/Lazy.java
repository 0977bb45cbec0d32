package com.cytavex.cdmwizard.util;

import rx.functions.Func0;

/**
 * Computes its value on the first get() and returns that same value afterwards.
 */
public class Lazy<T> {

    private Func0<T> supplier;
    private T value;

    public Lazy(Func0<T> supplier) {
        this.supplier = supplier;
    }

    public synchronized T get() {
        if (supplier != null) {
            value = supplier.call();
            supplier = null;
        }
        return value;
    }
}
