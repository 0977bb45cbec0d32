/*
 * Holds a fixed list of rules and streams, for a question, only those whose appliesTo accepts that
 * question's answer.
 */
package com.cytavex.cdmwizard.model.api.validation;

import com.cytavex.cdmwizard.model.api.input.Question;

import java.util.List;

import java8.util.Lists;
import java8.util.stream.Stream;
import java8.util.stream.StreamSupport;

class Rules {
    /**
     * The order matters: the validator keeps the first invalid result in this order, so it decides
     * which violation is shown when several rules fail.
     */
    static final List<Rule> ALL_RULES = Lists.of(
            AnswerRule.INSTANCE,
            DateAnswerRule.INSTANCE,
            FreeTextAnswerRule.INSTANCE,
            MultiChoiceAnswerRule.INSTANCE,
            MultiLabelDateAnswerRule.INSTANCE,
            MultiPersonAnswerRule.INSTANCE,
            TableAnswerRule.INSTANCE);

    static Stream<Rule> streamRulesFor(Question question) {
        return StreamSupport.stream(ALL_RULES).filter(rule -> rule.appliesTo(question.answer()));
    }
}
