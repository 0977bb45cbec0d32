package com.cytavex.cdmwizard.model.api.input;

import com.cytavex.cdmwizard.model.api.SaveableAnswer;
import com.google.gson.annotations.SerializedName;

/**
 * A text answer, single-line unless multi_line is set. With save_answer the text is kept on submit
 * and offered again later.
 */
public class FreeTextAnswer extends Answer implements SaveableAnswer {
    @SerializedName("multi_line")
    private boolean multiLine = false;

    @SerializedName("save_answer")
    private boolean saveAnswer = false;

    FreeTextAnswer() {
        //provided for POJO frameworks
    }

    public boolean multiLine() {
        return multiLine;
    }

    @Override
    public boolean saveAnswer() {
        return saveAnswer;
    }
}
