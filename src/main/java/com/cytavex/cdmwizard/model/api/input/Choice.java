/*
 * A choice as defined in the JSON. Each accessor returns its field directly, except showQuestions,
 * which gives an empty constant when none were given. It replaces the base equals and hashCode
 * with versions over its own fields that also require the exact Choice class, and toString shows
 * only ref and label.
 */
package com.cytavex.cdmwizard.model.api.input;

import android.support.annotation.Nullable;

import com.cytavex.cdmwizard.util.Arrays;
import com.google.gson.annotations.SerializedName;

public class Choice extends AbstractChoice {
    @SerializedName("ref")
    private String ref;

    @SerializedName("label")
    private String label;

    @SerializedName("hint")
    @Nullable
    private String hint;

    @SerializedName("output_ref")
    @Nullable
    private String outputRef;

    @SerializedName("disable_other_choices")
    private boolean disableOtherChoices = false;

    @SerializedName("show_question")
    @Nullable
    private String[] showQuestions;

    @Override
    public String ref() {
        return ref;
    }

    @Override
    public String label() {
        return label;
    }

    @Nullable
    @Override
    public String hint() {
        return hint;
    }

    @Override
    public boolean disableOtherChoices() {
        return disableOtherChoices;
    }

    @Override
    public String[] showQuestions() {
        // Uses the empty constant when show_question was absent, so callers never get null.
        return showQuestions != null ? showQuestions : Arrays.STRING_EMPTY;
    }

    @Nullable
    @Override
    public String outputRef() {
        return outputRef;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because of the getClass check, a Choice never equals an instance of another
        // AbstractChoice subclass, unlike the instanceof test in the base equals.
        if (o == null || getClass() != o.getClass()) return false;

        Choice choice = (Choice) o;

        if (disableOtherChoices != choice.disableOtherChoices) return false;
        if (label != null ? !label.equals(choice.label) : choice.label != null) return false;
        if (ref != null ? !ref.equals(choice.ref) : choice.ref != null) return false;
        if (hint != null ? !hint.equals(choice.hint) : choice.hint != null) return false;
        // Written out in full because the imported Arrays is the project's own class, which
        // supplies STRING_EMPTY.
        if (!java.util.Arrays.equals(showQuestions, choice.showQuestions)) return false;
        return outputRef != null ? outputRef.equals(choice.outputRef) : choice.outputRef == null;

    }

    @Override
    public int hashCode() {
        int result = label != null ? label.hashCode() : 0;
        result = 31 * result + (ref != null ? ref.hashCode() : 0);
        result = 31 * result + (hint != null ? hint.hashCode() : 0);
        result = 31 * result + (disableOtherChoices ? 1 : 0);
        // Arrays.hashCode gives 0 for a null array, so a choice with no show_question still hashes
        // without error.
        result = 31 * result + java.util.Arrays.hashCode(showQuestions);
        result = 31 * result + (outputRef != null ? outputRef.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Choice{" +
                "ref='" + ref + '\'' +
                ", label='" + label + '\'' +
                '}';
    }
}
