/*
 * Rule for free-text answers: a response passes only when its single content holds a non-null,
 * non-empty string.
 */
package com.cytavex.cdmwizard.model.api.validation;

import com.cytavex.cdmwizard.R;
import com.cytavex.cdmwizard.model.api.input.Answer;
import com.cytavex.cdmwizard.model.api.input.FreeTextAnswer;
import com.cytavex.cdmwizard.model.api.input.Question;
import com.cytavex.cdmwizard.model.api.output.FreeTextResponseContent;
import com.cytavex.cdmwizard.model.api.output.Response;

import java.util.Set;

/**
 * Makes sure ResponseContent is FreeTextResponseContent and value is neither null nor empty.
 */
enum FreeTextAnswerRule implements Rule {
    INSTANCE;

    @Override
    public RuleResult violationIn(Response response, Question question, Answer answer, Set<Question> questions) {

        // A content of any other type makes this cast throw ClassCastException.
        FreeTextResponseContent content = (FreeTextResponseContent) response.singleContent();
        // Only isEmpty is checked, so whitespace such as " " passes, while a null content or null
        // value fails.
        boolean success = content != null && content.value() != null && !content.value().isEmpty();
        Violation violation = success ? null : new Violation(question, response, R.string.rule_reason_enter_text);
        // The second flag is always the inverse of success here, so every failure sets it.
        return new RuleResult(success, !success, violation);
    }

    @Override
    public boolean appliesTo(Answer answer) {
        // instanceof also matches subclasses of FreeTextAnswer, unlike the exact class check in
        // DateAnswerRule.
        return answer instanceof FreeTextAnswer;
    }
}
