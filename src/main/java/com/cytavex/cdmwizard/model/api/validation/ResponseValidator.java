package com.cytavex.cdmwizard.model.api.validation;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cytavex.cdmwizard.model.api.ResponseRegistry;
import com.cytavex.cdmwizard.model.api.input.Answer;
import com.cytavex.cdmwizard.model.api.input.Question;
import com.cytavex.cdmwizard.model.api.input.QuestionSection;
import com.cytavex.cdmwizard.model.api.output.Response;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.Iterator;
import java.util.Set;

import java8.util.J8Arrays;
import java8.util.Optional;
import java8.util.function.Function;

import rx.functions.Func1;

/**
 * Returns a human readable explanation of a question being answered incorrectly
 * <p>
 * If all valid answers have been given it react towards a function gived by parameters
 */
public final class ResponseValidator {

    /**
     * Static-only utility; never instantiated.
     */
    private ResponseValidator() {

    }


    public static void attachTo(EditText editText, final Question question, final ResponseRegistry responseRegistry, final Set<Question> questions,
                                final Func1<Question, Boolean> updateDependency) {
        // The listener returns true only when the input is valid and updateDependency accepts it;
        // any other result leaves the action to the default editor handling.
        editText.setOnEditorActionListener((TextView v, int actionId, KeyEvent event) -> {
            // Actions other than Next that match this filter return unhandled without validating
            // or showing anything.
            if (actionId != EditorInfo.IME_ACTION_NEXT
                    && (event == null
                    || event.getAction() == KeyEvent.ACTION_DOWN
                    || actionId == KeyEvent.KEYCODE_ENTER)) {
                return false;
            }
            //user confirmed the input so we validate the content
            Violation violation = validate(question, responseRegistry, questions);
            displayViolation(violation, editText.getContext());
            // Short-circuit: updateDependency is called only when there is no violation.
            return violation == null && updateDependency.call(question);
        });
    }

    /**
     * A null violation shows nothing. Crouton needs an Activity, so other contexts fall back to a
     * Toast with the same reason string.
     */
    public static void displayViolation(@Nullable Violation violation, Context context) {
        if (violation != null) {
            if (context instanceof Activity) {
                Crouton.showText((Activity) context, violation.reason(), Style.INFO);
            } else {
                Toast.makeText(context, violation.reason(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Checks if the responders answer for the provided question is valid and if so returns null else a {@link Violation}
     *
     * @param question         the question that will be validated
     * @param responseRegistry the responseRegistry of the quiz / test
     * @param questions        all the questions of the quiz/test
     * @return a violation or null if the question has been answered correctly
     */
    @Nullable
    public static Violation validate(Question question, ResponseRegistry responseRegistry, Set<Question> questions) {
        Function<Question, Optional<Violation>> violationsForQuestion = violationsForQuestion(responseRegistry, questions);
        // An empty result means the answer passed, and is mapped to null.
        return violationsForQuestion.apply(question).orElse(null);
    }

    /**
     * Checks if the responders answer for all of the provided questions is valid and if so returns null else the first found {@link Violation}
     *
     * @param questionSection  the section that will be validated
     * @param responseRegistry the responseRegistry of the quiz / test
     * @param questions        all the questions of the quiz/test
     * @return a violation of the first that did not pass valid or null if all questions have been answered correctly
     */
    @Nullable
    public static Violation validate(QuestionSection questionSection, ResponseRegistry responseRegistry, Set<Question> questions) {
        Function<Question, Optional<Violation>> violationsForQuestion = violationsForQuestion(responseRegistry, questions);
        // Questions are checked in section order. findFirst stops the lazy stream, so questions
        // after the first violating one are not validated.
        return J8Arrays.stream(questionSection.questions())
                .map(violationsForQuestion)
                .flatMap(Optional::stream)
                .findFirst()
                .orElse(null);
    }

    /**
     * One result implying validity makes the question pass, whatever other rules say. Otherwise
     * the first result implying invalidity is reported.
     */
    private static Function<Question, Optional<Violation>> violationsForQuestion(final ResponseRegistry responseRegistry, final Set<Question> questions) {
        return question -> {
            RuleResult possibleViolation = null;
            // The stream is lazy, so rules after a validating result are never evaluated. The
            // response and answer are fetched again for each rule.
            for (Iterator<RuleResult> iterator = Rules.streamRulesFor(question)
                    .map(rule -> {
                        Response response = responseRegistry.getOrCreateResponse(question);
                        Answer answer = question.answer();
                        return rule.violationIn(response, question, answer, questions);
                    })
                    .iterator(); iterator.hasNext(); ) {
                RuleResult result = iterator.next();
                if (result.impliesValid()) {
                    //we found an identity
                    return Optional.empty();
                }
                // Only the first invalidating result in ALL_RULES order is kept.
                if (possibleViolation == null && result.impliesInvalid()) {
                    possibleViolation = result;
                    //don't break because there could be an identity in there somewhere
                }
            }
            // No applicable rule, or no rule implying either outcome, counts as valid.
            return Optional.ofNullable(possibleViolation).map(RuleResult::violation);
        };
    }
}
