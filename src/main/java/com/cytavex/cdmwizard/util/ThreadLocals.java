package com.cytavex.cdmwizard.util;

import rx.functions.Func0;

public final class ThreadLocals {

    private ThreadLocals() { /* no instances */ }

    /**
     * Each thread gets its own value, made by the supplier on that thread's first get().
     */
    public static <T> ThreadLocal<T> of(Func0<T> supplier) {
        return new ThreadLocal<T>() {
            @Override
            protected T initialValue() {
                return supplier.call();
            }
        };
    }
}
