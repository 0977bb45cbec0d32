/*
 * Rule for person tables: the single table content must have at least one row. Every row must
 * contain all field keys the answer defines and no empty value. Rows are checked in order, and the
 * first bad row decides the result.
 */
package com.cytavex.cdmwizard.model.api.validation;

import com.cytavex.cdmwizard.R;
import com.cytavex.cdmwizard.model.api.input.Answer;
import com.cytavex.cdmwizard.model.api.input.MultiPersonAnswer;
import com.cytavex.cdmwizard.model.api.input.Question;
import com.cytavex.cdmwizard.model.api.input.TableAnswer;
import com.cytavex.cdmwizard.model.api.output.Response;
import com.cytavex.cdmwizard.model.api.output.TableResponseContent;

import java.util.List;
import java.util.Map;
import java.util.Set;

import java8.util.J8Arrays;
import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

/**
 * Validates MultiPersonAnswer: Makes sure not empty and that all fields are set per person.
 */
enum MultiPersonAnswerRule implements Rule {
    INSTANCE;

    @Override
    public RuleResult violationIn(Response response, Question question, Answer answer, Set<Question> questions) {

        MultiPersonAnswer a = (MultiPersonAnswer) answer;

        // Keys of the fields the answer defines, used as the required key set for each row.
        List<String> fields = J8Arrays.stream(a.fields())
                .map(TableAnswer.Field::key)
                .collect(Collectors.toList());

        // The single content must be a TableResponseContent, or the cast throws.
        TableResponseContent c = (TableResponseContent) response.singleContent();

        // A table with no rows fails before any per-row checks.
        if (c.fields().isEmpty()) {
            return new RuleResult(false, true, new Violation(question, response, R.string.rule_reason_at_least_one_person));
        }

        for (Map<String, String> fieldValues : c.fields()) {
            /* Every field defined by the question answer must be present; additional keys are not rejected. */
            if (!fieldValues.keySet().containsAll(fields)) {
                // A row missing a key fails. For example, with fields [name, phone], the row
                // {name: "A"} fails here.
                return new RuleResult(false, true, new Violation(question, response, R.string.rule_reason_fill_all_fields));
            }

            // Checks every entry in the row, including extra keys the answer does not define, so
            // an empty extra value also fails. For example, {name: "A", phone: ""} fails with the
            // same reason as a missing key.
            boolean atLeastOneFieldEmpty = StreamSupport.stream(fieldValues.entrySet())
                    .filter(e -> e.getValue().isEmpty())
                    .findFirst().isPresent();

            if (atLeastOneFieldEmpty) {
                return new RuleResult(false, true, new Violation(question, response, R.string.rule_reason_fill_all_fields));
            }
        }

        return new RuleResult(true, false, null);
    }

    @Override
    public boolean appliesTo(Answer answer) {
        return answer instanceof MultiPersonAnswer;
    }
}
