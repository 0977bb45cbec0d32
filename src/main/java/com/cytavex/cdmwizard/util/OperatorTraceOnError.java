package com.cytavex.cdmwizard.util;

import rx.Observable;
import rx.Subscriber;

/**
 * Logs an error with Logger and swallows it, so a chain subscribed without onError does not crash;
 * values and completion pass through unchanged. Use with lift().
 */
public final class OperatorTraceOnError<T> implements Observable.Operator<T, T> {

    private static final OperatorTraceOnError INSTANCE = new OperatorTraceOnError();

    private OperatorTraceOnError() {}

    @SuppressWarnings("unchecked")
    public static <T> Observable.Operator<T, T> traceOnError() {
        return INSTANCE;
    }

    @Override
    public Subscriber<? super T> call(Subscriber<? super T> child) {
        return new Subscriber<T>(child) {
            @Override
            public void onCompleted() {
                child.onCompleted();
            }

            @Override
            public void onError(Throwable e) {
                Logger.log(e);
            }

            @Override
            public void onNext(T t) {
                child.onNext(t);
            }
        };
    }
}
