/*
 * Base type for one selectable choice of a question. It exposes the choice's ref, label, hint,
 * output ref, whether it disables the other choices, and the refs of the questions it shows.
 * equals and hashCode are defined here over those accessors, so two instances of different
 * subclasses that return the same values compare equal unless a subclass overrides them.
 */
package com.cytavex.cdmwizard.model.api.input;

import android.support.annotation.Nullable;

import java.util.Arrays;

public abstract class AbstractChoice {
    public abstract String ref();

    public abstract String label();

    /**
     * Short helper text
     */
    @Nullable
    public abstract String hint();

    @Nullable
    public abstract String outputRef();

    public abstract boolean disableOtherChoices();

    /**
     * Choice and CustomChoice return an empty array rather than null, so callers can loop over the
     * result directly.
     */
    public abstract String[] showQuestions();

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AbstractChoice)) return false;

        AbstractChoice that = (AbstractChoice) o;

        if (disableOtherChoices() != that.disableOtherChoices()) return false;
        if (label() != null ? !label().equals(that.label()) : that.label() != null) return false;
        if (ref() != null ? !ref().equals(that.ref()) : that.ref() != null) return false;
        if (hint() != null ? !hint().equals(that.hint()) : that.hint() != null) return false;
        if (!Arrays.equals(showQuestions(), that.showQuestions())) return false;
        return outputRef() != null ? outputRef().equals(that.outputRef()) : that.outputRef() == null;

    }

    @Override
    public int hashCode() {
        // Hashes the same values that equals compares, so equal choices hash alike.
        // Arrays.hashCode works on the array's contents, not its identity.
        int result = label() != null ? label().hashCode() : 0;
        result = 31 * result + (ref() != null ? ref().hashCode() : 0);
        result = 31 * result + (hint() != null ? hint().hashCode() : 0);
        result = 31 * result + (disableOtherChoices() ? 1 : 0);
        result = 31 * result + Arrays.hashCode(showQuestions());
        result = 31 * result + (outputRef() != null ? outputRef().hashCode() : 0);
        return result;
    }
}
