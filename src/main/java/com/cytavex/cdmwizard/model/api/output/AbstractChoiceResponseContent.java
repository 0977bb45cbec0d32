/*
 * Answer content recording one picked choice by its label and ref, both copied from the choice
 * when the content is built. The choice object itself is transient, so it is not written to JSON,
 * and after Gson reads the content back it stays null until setAssociatedChoice is called.
 * Equality and hashing use only label and ref, so a reloaded content equals the one that was sent
 * even without its choice.
 */
package com.cytavex.cdmwizard.model.api.output;

import com.cytavex.cdmwizard.model.api.input.AbstractChoice;
import com.google.gson.annotations.SerializedName;

public class AbstractChoiceResponseContent extends ResponseContent {
    @SerializedName("label")
    private String label;

    @SerializedName("ref")
    private String ref;

    private transient AbstractChoice associatedChoice;

    public AbstractChoiceResponseContent(final AbstractChoice choice) {
        this.label = choice.label();
        this.ref = choice.ref();
        this.associatedChoice = choice;
    }

    public String label() {
        return label;
    }

    public String ref() {
        return ref;
    }

    AbstractChoiceResponseContent() {
        // POJO constructor
    }

    public AbstractChoice associatedChoice() {
        return associatedChoice;
    }

    public void setAssociatedChoice(final AbstractChoice associatedChoice) {
        this.associatedChoice = associatedChoice;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final AbstractChoiceResponseContent that = (AbstractChoiceResponseContent) o;

        if (label != null ? !label.equals(that.label) : that.label != null) return false;
        return ref != null ? ref.equals(that.ref) : that.ref == null;
    }

    @Override
    public int hashCode() {
        int result = label != null ? label.hashCode() : 0;
        result = 31 * result + (ref != null ? ref.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Includes the transient choice, which prints as null for content read from JSON.
        return "AbstractChoiceResponseContent{" +
                "label='" + label + '\'' +
                ", ref='" + ref + '\'' +
                ", associatedChoice=" + associatedChoice +
                '}';
    }
}
