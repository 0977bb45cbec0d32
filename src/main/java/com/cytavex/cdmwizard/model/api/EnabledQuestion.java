/*
 * Pairs a Question with the set of checked choices that currently enable it. A question that is
 * not disabled keeps a null set and counts as always enabled. A disabled one needs at least one
 * enabling choice, and removeEnabledBy reports when the last one is gone. Equality and hash use
 * only the question, so a hash set holds one entry per question whatever enables it.
 */
package com.cytavex.cdmwizard.model.api;

import android.support.annotation.Nullable;

import com.cytavex.cdmwizard.model.api.input.AbstractChoice;
import com.cytavex.cdmwizard.model.api.input.Question;

import java.util.LinkedHashSet;
import java.util.Set;

public final class EnabledQuestion {
    private final Question question;

    @Nullable
    private final Set<AbstractChoice> enabledBy;

    public EnabledQuestion(Question question) {
        if (question.disabled()) {
            throw new IllegalStateException("Question " + question.ref() + " cannot be in enabled state without a checked choice enabling it!");
        }

        this.question = question;
        this.enabledBy = null;
    }

    public EnabledQuestion(Question question, AbstractChoice checkedChoice) {
        if (!question.disabled()) {
            throw new IllegalStateException("Question " + question.ref() + " does not need a checked choice enabling it!");
        }

        this.question = question;
        this.enabledBy = new LinkedHashSet<>();
        this.enabledBy.add(checkedChoice);
    }

    /**
     * Makes no disabled check and always creates a set. The given set is copied, so later changes
     * to the caller's set do not reach this one.
     */
    public EnabledQuestion(Question question, Set<AbstractChoice> enabledBy) {
        this.question = question;
        this.enabledBy = new LinkedHashSet<>(enabledBy);
    }

    public void addEnabledBy(AbstractChoice choice) {
        if (enabledBy == null) return;

        enabledBy.add(choice);
    }

    /**
     * Returns whether the question is still enabled after removing the given choice.
     */
    public boolean removeEnabledBy(AbstractChoice choice) {
        // Example: for a question enabled by A and B, removing A returns true and then removing B
        // returns false. Removing a choice that is not in the set changes nothing.
        if (enabledBy == null) return true;

        enabledBy.remove(choice);
        return !enabledBy.isEmpty();
    }

    public Question getQuestion() {
        return question;
    }

    @Nullable
    public Set<AbstractChoice> getEnabledBy() {
        return enabledBy;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        EnabledQuestion that = (EnabledQuestion) o;

        return question.equals(that.question);
    }

    @Override
    public int hashCode() {
        return question.hashCode();
    }

    @Override
    public String toString() {
        return "EnabledQuestion{" +
                "question=" + question +
                ", enabledBy=" + enabledBy +
                '}';
    }
}
