/*
 * Lets checked exceptions be thrown without declaring them: the generic cast is erased, so
 * sneakyThrowInternal rethrows the original throwable unchanged.
 */
package com.cytavex.cdmwizard.util;

import android.support.annotation.NonNull;

public final class Throwables {

    private Throwables() { /* no instances */ }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void sneakyThrowInternal(@NonNull Throwable t) throws T {
        throw (T) t;
    }

    public static RuntimeException sneaky(@NonNull Throwable t) {
        sneakyThrowInternal(t);
        // sneaky never returns normally; its RuntimeException return type lets callers write throw
        // sneaky(e) so the compiler sees the branch end.
        throw NEVER_HAPPENS_EXCEPTION; /* unreachable */
    }

    public static <R> R executeSneaky(Throwing<R> call) {
        try {
            return call.call();
        } catch (Throwable e) {
            throw sneaky(e);
        }
    }

    public interface Throwing<R> {
        @SuppressWarnings("RedundantThrows")
        R call() throws Throwable;
    }

    public static final RuntimeException NEVER_HAPPENS_EXCEPTION = new RuntimeException("Never happens.");
}
