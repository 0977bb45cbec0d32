package com.cytavex.cdmwizard.model.api.validation;

import com.cytavex.cdmwizard.R;
import com.cytavex.cdmwizard.model.api.input.Answer;
import com.cytavex.cdmwizard.model.api.input.DateAnswer;
import com.cytavex.cdmwizard.model.api.input.Question;
import com.cytavex.cdmwizard.model.api.output.DateResponseContent;
import com.cytavex.cdmwizard.model.api.output.Response;

import java.util.Set;

/**
 * Validates DateAnswer. Requires DateResponseContent.
 * <p>
 * - if the default date is still set and not yet confirmed, a violation is reported once and the
 * default date is marked as confirmed, so keeping it needs a second attempt
 * - unless unknown dates are allowed, a date must be set
 */
enum DateAnswerRule implements Rule {
    INSTANCE;

    @Override
    public RuleResult violationIn(Response response, Question question, Answer answer, Set<Question> questions) {
        DateResponseContent c = (DateResponseContent) response.singleContent();
        DateAnswer a = (DateAnswer) answer;
        // The first validation of an unconfirmed default date fails and marks it confirmed as a
        // side effect. Validating the same content again therefore lets the default date through.
        // defaultDate() must not be null here.
        if (c != null && a.defaultDate().getTime().equals(c.date()) && !c.userConfirmedDefaultDate()) {
            c.setUserConfirmedDefaultDate(true);
            return new RuleResult(false, true, new Violation(question, response, R.string.rule_reason_keep_default_date));
        } else if (!a.allowUnknown() && (c == null || c.date() == null)) {
            return new RuleResult(false, true, new Violation(question, response, R.string.rule_reason_set_date));
        }
        return new RuleResult(true, false, null);
    }

    @Override
    public boolean appliesTo(Answer answer) {
        // Only an exact class match counts, so subclasses of DateAnswer are not covered by this
        // rule.
        return answer.getClass() == DateAnswer.class;
    }
}
