/*
 * Decides whether a list item shows nothing: true only for a QuestionSection whose questions are
 * all disabled and absent from the given set, so a section with no questions counts as empty.
 */
package com.cytavex.cdmwizard.util;

import com.cytavex.cdmwizard.model.api.input.Question;
import com.cytavex.cdmwizard.model.api.input.QuestionSection;

import java.util.Set;

import java8.util.J8Arrays;

public final class ModelUtils {

    private ModelUtils() {}

    public static boolean isEmpty(Object item, Set<Question> disabledQuestions) {
        if (item instanceof QuestionSection) {
            return J8Arrays.stream(((QuestionSection) item).questions())
                    .noneMatch(question -> !question.disabled() || disabledQuestions.contains(question));
        } else {
            return false;
        }
    }
}
