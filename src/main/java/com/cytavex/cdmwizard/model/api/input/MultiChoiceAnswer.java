package com.cytavex.cdmwizard.model.api.input;

import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

/**
 * Choices shown as check boxes, radio buttons (single_answer) or a drop-down (drop_down, which
 * needs single_answer). Further choices may be pulled from the values of one field of a table
 * question's entries.
 */
public class MultiChoiceAnswer extends Answer {
    /**
     * Declared as AbstractChoice so that ChoiceAdapter picks each element's class from its type.
     */
    @SerializedName("choices")
    private AbstractChoice[] choices;

    @SerializedName("single_answer")
    private boolean singleAnswer = false;

    @SerializedName("drop_down")
    private boolean dropDown = false;

    /**
     * Ref of the Table / MultiplePerson question whose entries become extra choices.
     */
    @SerializedName("pull_elements_from_question")
    @Nullable
    private String pullElementsFromQuestion;

    /**
     * Key of the field of those entries whose values are the extra choices' labels.
     */
    @SerializedName("pull_elements_from_field")
    @Nullable
    private String pullElementsFromField;

    MultiChoiceAnswer() {
        //provided for POJO frameworks
    }

    public AbstractChoice[] choices() {
        return choices;
    }

    public boolean singleAnswer() {
        return singleAnswer;
    }

    public boolean dropDown() {
        return dropDown;
    }

    @Nullable
    public String pullElementsFromQuestion() {
        return pullElementsFromQuestion;
    }

    @Nullable
    public String pullElementsFromField() {
        return pullElementsFromField;
    }
}
