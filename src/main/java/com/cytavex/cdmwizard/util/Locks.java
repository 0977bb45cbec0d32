/*
 * Runs an action only if the lock is free at that moment, releasing it afterwards even when the
 * action throws; otherwise skips the action.
 */
package com.cytavex.cdmwizard.util;

import java.util.concurrent.locks.Lock;

import rx.functions.Action0;

public final class Locks {

    private Locks() {}

    public static void tryWith(Lock lock, Action0 action) {
        if (lock.tryLock()) {
            try {
                action.call();
            } finally {
                lock.unlock();
            }
        }
    }
}
