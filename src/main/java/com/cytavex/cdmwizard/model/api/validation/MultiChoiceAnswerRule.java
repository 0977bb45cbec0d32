/*
 * Rule for multi-choice answers: it walks every content of the response, fails at once on an empty
 * free-text entry, and then checks the number of contents against the answer's single-answer
 * setting.
 */
package com.cytavex.cdmwizard.model.api.validation;

import com.cytavex.cdmwizard.R;
import com.cytavex.cdmwizard.model.api.input.Answer;
import com.cytavex.cdmwizard.model.api.input.MultiChoiceAnswer;
import com.cytavex.cdmwizard.model.api.input.Question;
import com.cytavex.cdmwizard.model.api.output.AbstractChoiceResponseContent;
import com.cytavex.cdmwizard.model.api.output.FreeTextResponseContent;
import com.cytavex.cdmwizard.model.api.output.Response;
import com.cytavex.cdmwizard.model.api.output.ResponseContent;
import com.google.common.base.Strings;

import java.util.Set;

/**
 * Validates MultiChoiceAnswer: makes sure answers not none and respects SingleAnswer or not nature of MultiChoiceAnswer.
 */
enum MultiChoiceAnswerRule implements Rule {
    INSTANCE;

    @Override
    public RuleResult violationIn(Response response, Question question, Answer answer, Set<Question> questions) {

        MultiChoiceAnswer a = (MultiChoiceAnswer) answer;
        // Counts every free-text or choice content that got past the checks below.
        int responseContentCount = 0;

        for (ResponseContent c : response.content()) {
            if (c instanceof FreeTextResponseContent) {
                // An empty or null free-text value fails immediately, before any counting, and
                // uses the enter-text reason rather than a choice reason.
                if (Strings.isNullOrEmpty(((FreeTextResponseContent) c).value())) {
                    return new RuleResult(false, true, new Violation(question, response, R.string.rule_reason_enter_text));
                }
            } else if (c instanceof AbstractChoiceResponseContent) {
                /* No-op - present. */
            } else {
                // Any other content type throws instead of returning a failed result, so the
                // exception reaches the caller.
                throw new IllegalArgumentException("Unknown response content for question.");
            }

            responseContentCount++;
        }

        // With single answer set, 0 or 2 contents fail and exactly 1 passes. Otherwise 0 fails and
        // any positive count, such as 3, passes.
        if (a.singleAnswer() && responseContentCount != 1) {
            return new RuleResult(false, true, new Violation(question, response, R.string.rule_reason_set_single_choice));
        } else if (!a.singleAnswer() && responseContentCount == 0) {
            return new RuleResult(false, true, new Violation(question, response, R.string.rule_reason_check_at_least_one_choice));
        } else {
            return new RuleResult(true, false, null);
        }
    }

    @Override
    public boolean appliesTo(Answer answer) {
        return answer instanceof MultiChoiceAnswer;
    }
}
