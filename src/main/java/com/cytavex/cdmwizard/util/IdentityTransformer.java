/*
 * Rx transformer that returns its input Observable unchanged, shared as one instance cast to any
 * element type, so compose can be applied with no effect.
 */
package com.cytavex.cdmwizard.util;

import rx.Observable;

public class IdentityTransformer<T> implements Observable.Transformer<T, T> {

    private IdentityTransformer() {}

    private static final IdentityTransformer transformer = new IdentityTransformer();

    public static <T> IdentityTransformer<T> identityTransformer() {
        return transformer;
    }

    @Override
    public Observable<T> call(Observable<T> tObservable) {
        return tObservable;
    }
}
