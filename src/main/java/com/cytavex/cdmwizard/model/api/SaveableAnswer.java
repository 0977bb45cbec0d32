/*
 * Contract for an object that can save its answer and reports the outcome as a boolean.
 */
package com.cytavex.cdmwizard.model.api;

public interface SaveableAnswer {
    boolean saveAnswer();
}
