/*
 * Base for the answer kinds read from JSON, holding the fields they share: an optional hint and a
 * required flag. Two answers are equal only if they are of the same concrete class with equal hint
 * and flag.
 */
package com.cytavex.cdmwizard.model.api.input;

import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

public abstract class Answer {
    @SerializedName("hint")
    @Nullable
    private String hint;

    /**
     * Stays false when the JSON omits required.
     */
    @SerializedName("required")
    private boolean required = false;

    @Nullable
    public String hint() {
        return hint;
    }

    public boolean required() {
        return required;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Answer answer = (Answer) o;

        if (required != answer.required) return false;
        return hint != null ? hint.equals(answer.hint) : answer.hint == null;

    }

    @Override
    public int hashCode() {
        int result = hint != null ? hint.hashCode() : 0;
        result = 31 * result + (required ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Answer{" +
                "hint='" + hint + '\'' +
                ", required=" + required +
                '}';
    }
}
