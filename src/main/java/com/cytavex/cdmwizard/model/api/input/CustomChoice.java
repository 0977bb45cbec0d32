/*
 * A choice made from a label alone. It has no ref, hint or output ref, never disables other
 * choices and shows no questions. Two custom choices are equal exactly when their labels are
 * equal, and the label alone gives the hash.
 */
package com.cytavex.cdmwizard.model.api.input;

import android.support.annotation.Nullable;

import com.cytavex.cdmwizard.util.Arrays;

/**
 * An input choice that was not defined in the original JSON, but added at runtime.
 */
public class CustomChoice extends AbstractChoice {
    private final String label;

    public CustomChoice(String label) {
        this.label = label;
    }

    @Nullable
    @Override
    public final String[] showQuestions() {
        // Declared final, so a subclass cannot make a custom choice show questions.
        return Arrays.STRING_EMPTY;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CustomChoice that = (CustomChoice) o;

        return label != null ? label.equals(that.label) : that.label == null;
    }

    @Override
    public int hashCode() {
        return label != null ? label.hashCode() : 0;
    }

    @Nullable
    @Override
    public String ref() {
        return null;
    }

    @Override
    public String label() {
        return label;
    }

    @Override
    public boolean disableOtherChoices() {
        return false;
    }

    @Nullable
    @Override
    public String hint() {
        return null;
    }

    @Nullable
    @Override
    public String outputRef() {
        return null;
    }
}
