/*
 * Checks a table response: it must have at least one row, every row must carry every field key the
 * table declares, and no value may be empty. Any failure yields an invalid result; a fully filled
 * table yields a result that implies validity.
 */
package com.cytavex.cdmwizard.model.api.validation;

import com.cytavex.cdmwizard.R;
import com.cytavex.cdmwizard.model.api.input.Answer;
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

enum TableAnswerRule implements Rule {
    INSTANCE;

    @Override
    public RuleResult violationIn(Response response, Question question, Answer answer, Set<Question> questions) {
        // The casts rely on this rule being reached through Rules.streamRulesFor, which filters
        // rules by appliesTo.
        List<String> keys = J8Arrays.stream(((TableAnswer) answer).fields()).map(TableAnswer.Field::key).collect(Collectors.toList());
        TableResponseContent tableResponseContent = ((TableResponseContent) response.singleContent());
        if (tableResponseContent.fields().isEmpty()) {
            //there needs to be at least one entry
            return new RuleResult(
                    false,
                    true,
                    new Violation(
                            question,
                            response,
                            R.string.rule_reason_at_least_one_entry));
        }
        // Rows are checked in order, and the first failing row returns. For keys [a, b], the row
        // {a: "x"} fails the key check and {a: "x", b: ""} fails the empty check. Extra keys are
        // allowed, but their values must also be non-empty.
        for (Map<String, String> content : tableResponseContent.fields()) {
            //every row needs to contain every field key of the table
            if (!content.keySet().containsAll(keys)) {
                return new RuleResult(
                        false,
                        true,
                        new Violation(
                                question,
                                response,
                                R.string.rule_reason_at_least_one_entry));
            }
            //no field of a row may be empty
            if (StreamSupport.stream(content.entrySet()).filter(entry -> entry.getValue().isEmpty()).findFirst().isPresent()) {
                return new RuleResult(
                        false,
                        true,
                        new Violation(
                                question,
                                response,
                                R.string.rule_reason_at_least_one_entry));
            }
        }
        // Implies valid, so ResponseValidator reports no violation for this question even if
        // another applicable rule found one.
        return new RuleResult(
                true,
                false,
                null);
    }

    @Override
    public boolean appliesTo(Answer answer) {
        return answer instanceof TableAnswer;
    }
}
