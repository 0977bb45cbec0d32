package com.cytavex.cdmwizard.model.api.input;

import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

/**
 * One page of the wizard: an optional title and its questions in display order.
 */
public class QuestionSection {
    @SerializedName("title")
    @Nullable
    private String title;

    @SerializedName("questions")
    private Question[] questions;

    QuestionSection() {
        //provided for POJO frameworks
    }

    @Nullable
    public String title() {
        return title;
    }

    public Question[] questions() {
        return questions;
    }

    /**
     * The question after the given one in this section, or null when it is the last one or not in
     * this section.
     */
    @Nullable
    public Question nextQuestionFor(Question question) {
        for (int i = 0; i < questions.length - 1; i++) {
            if (questions[i].equals(question)) {
                return questions[i + 1];
            }
        }
        return null;
    }
}
