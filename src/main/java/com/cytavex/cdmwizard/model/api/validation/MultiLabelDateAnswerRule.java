/*
 * Rule for labelled date lists: every content must carry a non-empty label, and at least one
 * content must exist. The label check runs first.
 */
package com.cytavex.cdmwizard.model.api.validation;

import com.cytavex.cdmwizard.R;
import com.cytavex.cdmwizard.model.api.input.Answer;
import com.cytavex.cdmwizard.model.api.input.MultiLabelDateAnswer;
import com.cytavex.cdmwizard.model.api.input.Question;
import com.cytavex.cdmwizard.model.api.output.MultiLabelDateResponseContent;
import com.cytavex.cdmwizard.model.api.output.Response;
import com.cytavex.cdmwizard.model.api.output.ResponseContent;

import java.util.Set;

/**
 * Validates MultiLabelDateAnswer: must have all label set and at least 1 date set.
 */
enum MultiLabelDateAnswerRule implements Rule {
    INSTANCE;

    @Override
    public RuleResult violationIn(Response response, Question question, Answer answer, Set<Question> questions) {

        for (ResponseContent c : response.content()) {
            // Each content must be a MultiLabelDateResponseContent, or the cast throws.
            MultiLabelDateResponseContent content = (MultiLabelDateResponseContent) c;
            // The first content with an empty label stops the loop. For example, labels "a" and ""
            // fail at the second entry with the label reason.
            if (content.label().isEmpty()) {
                return new RuleResult(false, true, new Violation(question, response, R.string.rule_reason_set_date_labels));
            }
        }

        // An empty list skips the loop entirely and fails here with the at-least-one-date reason.
        if (response.content().isEmpty()) {
            return new RuleResult(false, true, new Violation(question, response, R.string.rule_reason_at_least_one_date));
        } else {
            return new RuleResult(true, false, null);
        }
    }

    @Override
    public boolean appliesTo(Answer answer) {
        return answer instanceof MultiLabelDateAnswer;
    }
}
