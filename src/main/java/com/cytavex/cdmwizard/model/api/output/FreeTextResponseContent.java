/*
 * Free-text answer whose value may be null, optionally tied to the free-text choice it answers.
 * The choice is transient: it is not written to JSON and stays null after Gson reads the content
 * until setAssociatedChoice restores it. Unlike the choice content, equals and hashCode include
 * the choice, so content read back from JSON equals the content that was sent only once the same
 * choice is attached again.
 */
package com.cytavex.cdmwizard.model.api.output;

import android.support.annotation.Nullable;

import com.cytavex.cdmwizard.model.api.input.FreeTextChoice;
import com.google.gson.annotations.SerializedName;

public class FreeTextResponseContent extends ResponseContent {
    @SerializedName("value")
    @Nullable
    private String value;

    @Nullable
    private transient FreeTextChoice associatedChoice;

    public FreeTextResponseContent(@Nullable final String value) {
        this.value = value;
        // Leaves the content unlinked; a choice can be attached later with setAssociatedChoice.
        this.associatedChoice = null;
    }

    public FreeTextResponseContent(@Nullable final String value, @Nullable final FreeTextChoice associatedChoice) {
        this.value = value;
        this.associatedChoice = associatedChoice;
    }

    FreeTextResponseContent() {
        // POJO constructor
    }

    @Nullable
    public String value() {
        return value;
    }

    @Nullable
    public FreeTextChoice associatedChoice() {
        return associatedChoice;
    }

    public void setAssociatedChoice(@Nullable final FreeTextChoice associatedChoice) {
        this.associatedChoice = associatedChoice;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final FreeTextResponseContent that = (FreeTextResponseContent) o;

        if (value != null ? !value.equals(that.value) : that.value != null) return false;
        // A null choice matches only a null choice, so the value "x" with no choice differs from
        // "x" tied to any choice.
        return associatedChoice != null ? associatedChoice.equals(that.associatedChoice) : that.associatedChoice == null;
    }

    @Override
    public int hashCode() {
        int result = value != null ? value.hashCode() : 0;
        result = 31 * result + (associatedChoice != null ? associatedChoice.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "FreeTextResponseContent{" +
                "value='" + value + '\'' +
                ", associatedChoice=" + associatedChoice +
                '}';
    }
}
