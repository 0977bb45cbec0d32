package com.cytavex.cdmwizard.model.api.validation;

import com.cytavex.cdmwizard.model.api.input.Answer;
import com.cytavex.cdmwizard.model.api.input.Question;
import com.cytavex.cdmwizard.model.api.output.Response;

import java.util.Set;

interface Rule {
    /**
     * Whether the target rule applies to this type of {@link Answer}
     */
    boolean appliesTo(Answer answer);

    /**
     * Rules.streamRulesFor only passes answers for which appliesTo returned true.
     */
    RuleResult violationIn(Response response, Question question, Answer answer, Set<Question> questions);
}
