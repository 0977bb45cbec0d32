package com.cytavex.cdmwizard.model.api.validation;

import com.cytavex.cdmwizard.R;
import com.cytavex.cdmwizard.model.api.input.Answer;
import com.cytavex.cdmwizard.model.api.input.Question;
import com.cytavex.cdmwizard.model.api.output.Response;

import java.util.Set;

/**
 * Validates the most basic requirement: required questions contained in the given set are reported.
 */
enum AnswerRule implements Rule {
    INSTANCE;

    @Override
    public RuleResult violationIn(Response response, Question question, Answer answer, Set<Question> questions) {
        // The response content is never examined here. A required question fails only when it is
        // one of the enabled questions, and unlike the other rules the second flag stays false.
        if (answer.required() && questions.contains(question)) {
            return new RuleResult(false, false, new Violation(question, response, R.string.rule_reason_fill));
        }
        return new RuleResult(true, false, null);
    }

    @Override
    public boolean appliesTo(Answer answer) {
        // Applies to every answer type.
        return true;
    }
}
