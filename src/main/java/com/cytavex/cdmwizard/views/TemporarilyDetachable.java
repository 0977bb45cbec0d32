/*
 * Declares one check that reports whether a view is temporarily detached.
 */
package com.cytavex.cdmwizard.views;

interface TemporarilyDetachable {
    boolean isTemporarilyDetachedCompat();
}
