/*
 * Mutable holder whose public value field anyone can reassign.
 */
package com.cytavex.cdmwizard.util;

public class Reference<T> {

    public T value;

    public Reference(T value) {
        this.value = value;
    }
}
