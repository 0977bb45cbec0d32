/*
 * Builds a display name for a draft from its answer to the wizard's name question. When that
 * answer is missing or blank, it falls back to the untitled string resource.
 */
package com.cytavex.cdmwizard.persistance;

import android.content.Context;
import android.text.TextUtils;

import com.cytavex.cdmwizard.R;
import com.cytavex.cdmwizard.model.api.input.Question;
import com.cytavex.cdmwizard.model.api.input.Wizard;
import com.cytavex.cdmwizard.model.api.output.FreeTextResponseContent;
import com.cytavex.cdmwizard.model.api.output.Response;

public final class ResponseDrafts {
    private ResponseDrafts() {}

    /**
     * Throws AssertionError when no question's ref matches nameQuestionId. A non-free-text answer
     * fails the cast with ClassCastException. Example: the answer "Plot 7" gives "Plot 7"; a
     * missing response, empty content or an empty value each give the untitled string.
     */
    public static String extractName(Context context, Wizard wizard, ResponseDraft responseDraft) {
        final String nameQuestionId = wizard.nameQuestionId();
        Question nameQuestion = wizard.streamQuestions()
                .filter(question -> nameQuestionId.equals(question.ref()))
                .findFirst()
                .orElseThrow(() ->
                        new AssertionError("Did not find question for name extraction."));

        Response nameResponse = responseDraft.registry().get(nameQuestion);
        String name;
        if (nameResponse == null || nameResponse.content().isEmpty()) {
            name = context.getString(R.string.untitled);
        } else {
            FreeTextResponseContent nameContent =
                    (FreeTextResponseContent)nameResponse.singleContent();
            String value = nameContent.value();
            if (TextUtils.isEmpty(value)) {
                name = context.getString(R.string.untitled);
            } else {
                name = value;
            }
        }
        return name;
    }
}
