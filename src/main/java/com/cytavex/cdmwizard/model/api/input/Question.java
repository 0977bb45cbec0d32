package com.cytavex.cdmwizard.model.api.input;

import com.google.gson.annotations.SerializedName;

/**
 * One question of a wizard section. The ref is unique within a wizard, so equality and hashing use
 * the ref alone: copies parsed from different JSON (wizard, draft, parcel) count as the same
 * question.
 */
public class Question {
    @SerializedName("ref")
    private String ref;

    @SerializedName("label")
    private String label;

    /**
     * A disabled question stays hidden until a checked choice lists it in show_question.
     */
    @SerializedName("disabled")
    private boolean disabled = false;

    /**
     * An invisible question is never shown.
     */
    @SerializedName("visible")
    private boolean visible = true;

    @SerializedName("answer")
    private Answer answer;

    Question() {
        //provided for POJO frameworks
    }

    public String ref() {
        return ref;
    }

    public String label() {
        return label;
    }

    public boolean disabled() {
        return disabled;
    }

    public boolean visible() {
        return visible;
    }

    public Answer answer() {
        return answer;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Question question = (Question) o;

        return ref != null ? ref.equals(question.ref) : question.ref == null;
    }

    @Override
    public int hashCode() {
        return ref != null ? ref.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "Question{" +
                "ref='" + ref + '\'' +
                '}';
    }
}
