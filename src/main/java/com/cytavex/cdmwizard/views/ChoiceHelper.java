/*
 * Keeps a multi-choice question in step with the rest of the form. It adds or removes entries in a
 * shared set of enabled questions as choices are picked or cleared. It also keeps rebuilding
 * custom choices from table rows in another question's response. startCustomChoiceAutoUpdate runs
 * a polling loop on the view's thread that calls updateCustomChoices. That method gets its choices
 * from responseContentsToPullFrom and generateCustomChoices, then prunes the response, edits the
 * choice list, relinks the kept content to any new choices and finally calls the redraw callback.
 */
package com.cytavex.cdmwizard.views;

import android.util.Log;
import android.view.View;

import com.cytavex.cdmwizard.model.api.EnabledQuestion;
import com.cytavex.cdmwizard.model.api.ResponseRegistry;
import com.cytavex.cdmwizard.model.api.input.AbstractChoice;
import com.cytavex.cdmwizard.model.api.input.CustomChoice;
import com.cytavex.cdmwizard.model.api.input.MultiChoiceAnswer;
import com.cytavex.cdmwizard.model.api.input.Question;
import com.cytavex.cdmwizard.model.api.output.AbstractChoiceResponseContent;
import com.cytavex.cdmwizard.model.api.output.FreeTextResponseContent;
import com.cytavex.cdmwizard.model.api.output.Response;
import com.cytavex.cdmwizard.model.api.output.ResponseContent;
import com.cytavex.cdmwizard.model.api.output.TableResponseContent;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import java8.util.J8Arrays;
import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

import rx.functions.Action0;

@SuppressWarnings({"WeakerAccess", "unchecked"})
class ChoiceHelper
{
    // Shared with the caller and changed in place, so the caller sees every question enabled or
    // disabled here.
    private final Set<EnabledQuestion> enabledQuestions;
    private final Map<String, Question> questionsById;
    // The displayed choices; updateCustomChoices adds and removes entries in place, so this list
    // must be mutable.
    private final List<AbstractChoice> choices;
    private final ResponseRegistry registry;
    private final MultiChoiceAnswer multiChoiceAnswer;
    // Called after the choice list changes so the view is rebuilt with the new choices.
    private final Action0 viewRecreator;

    ChoiceHelper(Set<EnabledQuestion> enabledQuestions,
                 Map<String, Question> questionsById,
                 List<AbstractChoice> choices,
                 ResponseRegistry registry,
                 MultiChoiceAnswer multiChoiceAnswer,
                 Action0 viewRecreator)
    {
        this.enabledQuestions = enabledQuestions;
        this.questionsById = questionsById;
        this.choices = choices;
        this.registry = registry;
        this.multiChoiceAnswer = multiChoiceAnswer;
        this.viewRecreator = viewRecreator;
    }

    //show - remove question if in the set and enabled by only this choice. Leave choice enabled by
    // other choices.
    void disableQuestionsFor(final AbstractChoice choice)
    {
        // Only questions whose disabled() is true are checked; a question is removed when its
        // wrapper's removeEnabledBy(choice) returns false.
        List<EnabledQuestion> toRemove = J8Arrays.stream(choice.showQuestions())
                .map(questionsById::get)
                .filter(Question::disabled)
                .peek(question -> Log.d("ChoiceHelper", "disableQuestionsFor: Checking whether to remove " + question.ref()))
                .flatMap(question -> StreamSupport.stream(enabledQuestions)
                        .filter(enabledQuestion -> enabledQuestion.getQuestion().equals(question))
                        .findAny().stream())
                .filter(wrapper -> !wrapper.removeEnabledBy(choice))
                .peek(wrapper -> Log.d("ChoiceHelper", "disableQuestionsFor: Removing " + wrapper.getQuestion().ref()))
                .collect(Collectors.toList());

        // Removal waits until the stream has finished, because the stream reads enabledQuestions
        // and changing the set during that pass could break the iteration.
        enabledQuestions.removeAll(toRemove);
    }

    void enableQuestionsFor(final AbstractChoice choice)
    {
        J8Arrays.stream(choice.showQuestions())
                .map(questionsById::get)
                .forEach(question -> {
                    // Looks up the wrapper by question equality, so a question shown by two
                    // choices gets one wrapper; for example, choices A and B both showing Q give
                    // one wrapper enabled by A and B.
                    EnabledQuestion wrapper = StreamSupport.stream(enabledQuestions)
                            .filter(enabledQuestion -> enabledQuestion.getQuestion().equals(question))
                            .findAny()
                            .orElse(null);

                    if (wrapper != null) {
                        Log.d("ChoiceHelper", "Adding choice to existing EnabledQuestion " + question.ref());
                        wrapper.addEnabledBy(choice);
                    } else {
                        Log.d("ChoiceHelper", "Creating new EnabledQuestion " + question.ref());
                        enabledQuestions.add(new EnabledQuestion(question, choice));
                    }
                });
    }

    //Auto update the state of custom choices by looking at current Response table contents
    <T extends View & TemporarilyDetachable> void startCustomChoiceAutoUpdate(final T targetView, final Response response)
    {
        // The runnable posts itself again every 500 ms, so choices follow edits to the source
        // table while the user stays on this view.
        targetView.post(new Runnable() {
            @Override
            public void run()
            {
                // Only refreshes while the view is visible; polling continues while the view is
                // attached or temporarily detached and ends once neither holds.
                if (targetView.isShown()) updateCustomChoices(response);
                if (targetView.isAttachedToWindow() || targetView.isTemporarilyDetachedCompat()) {
                    targetView.postDelayed(this, 500);
                }
            }
        });
    }

    private void updateCustomChoices(Response response)
    {
        Set<CustomChoice> options = generateCustomChoices();

        // Uses equals through contains, so a custom choice stays only if one built from the
        // current rows is equal to it.
        List<AbstractChoice> choicesToRemove = StreamSupport.stream(choices)
                .filter(choice -> choice instanceof CustomChoice
                        && !options.contains(choice))
                .collect(Collectors.toList());

        List<CustomChoice> choicesToAdd = StreamSupport.stream(options)
                .filter(choice -> !choices.contains(choice))
                .collect(Collectors.toList());

        //Clear responses that correspond to removed choices
        Iterator<ResponseContent> iterator = response.content().iterator();
        // Content tied to choices about to be removed is dropped first, so the response keeps no
        // answers for choices that are gone.
        while (iterator.hasNext()) {
            ResponseContent content = iterator.next();
            // && binds tighter than ||, so each instanceof test is paired with its own cast.
            if (content instanceof FreeTextResponseContent
                    && choicesToRemove.contains(((FreeTextResponseContent)content).associatedChoice())
                    || content instanceof AbstractChoiceResponseContent
                    && choicesToRemove.contains(((AbstractChoiceResponseContent)content).associatedChoice())) {
                iterator.remove();
            }
        }

        // Example: the list holds custom X and Y and the table now gives Y and Z; X is removed, Z
        // is added, Y is kept and the view is redrawn.
        boolean removed = choices.removeAll(choicesToRemove);
        boolean added = choices.addAll(choicesToAdd);
        if (removed || added) {
            // Only newly added choices are matched, relinking content that refers to them by label
            // or ref.
            restoreAssociatedChoices(response, choicesToAdd);
            viewRecreator.call();
        }
    }

    private List<ResponseContent> responseContentsToPullFrom()
    {
        String responseQuestionRef = multiChoiceAnswer.pullElementsFromQuestion();

        // Returns an empty list when the source question isn't registered or has no response,
        // which gives no custom choices and removes all existing ones.
        return StreamSupport.stream(registry.registeredQuestions())
                .filter(question -> question.ref().equals(responseQuestionRef))
                .filter(registry::containsResponse)
                .findAny()
                .map(registry::getOrCreateResponse)
                .map(Response::content)
                .orElse(Collections.<ResponseContent>emptyList());
    }

    private Set<CustomChoice> generateCustomChoices()
    {
        return StreamSupport.stream(responseContentsToPullFrom())
                .filter(content -> content instanceof TableResponseContent)
                .map(content -> (TableResponseContent) content)
                .flatMap(table -> StreamSupport.stream(table.fields()))
                .map(row -> row.get(multiChoiceAnswer.pullElementsFromField()))
                .map(CustomChoice::new)
                .collect(Collectors.<CustomChoice>toSet());
    }

    private void restoreAssociatedChoices(Response response, List<CustomChoice> choicesToConsider)
    {
        for (ResponseContent content : response.content()) {
            AbstractChoiceResponseContent choiceContent = (AbstractChoiceResponseContent) content;

            StreamSupport.stream(choicesToConsider)
                    .filter(choice -> {
                        // Matches by label when the content has one, otherwise by ref.
                        if (choiceContent.label() != null) {
                            return choiceContent.label().equals(choice.label());
                        } else {
                            return choiceContent.ref().equals(choice.ref());
                        }
                    })
                    .forEach(choiceContent::setAssociatedChoice);
        }
    }
}
