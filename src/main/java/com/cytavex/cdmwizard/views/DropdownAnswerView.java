/*
 * Renders a single-answer multiple-choice question as a spinner. An edit text is shown only for
 * free-text choices, and a bold, link-aware text view shows a normal choice's show text. The
 * constructor validates the answer, builds an adapter over a copy of the choices, and gives
 * ChoiceHelper a callback to createView. It then builds the views and starts the helper's auto
 * update on the response. Each spinner selection writes the response and asks the helper to enable
 * the new choice's questions and disable the previous choice's.
 */
package com.cytavex.cdmwizard.views;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.AppCompatTextView;
import android.text.Editable;
import android.text.util.Linkify;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.cytavex.cdmwizard.adapter.StringifierArrayAdapter;
import com.cytavex.cdmwizard.adapter.TextWatcherAdapter;
import com.cytavex.cdmwizard.model.api.EnabledQuestion;
import com.cytavex.cdmwizard.model.api.ResponseRegistry;
import com.cytavex.cdmwizard.model.api.input.AbstractChoice;
import com.cytavex.cdmwizard.model.api.input.FreeTextChoice;
import com.cytavex.cdmwizard.model.api.input.MultiChoiceAnswer;
import com.cytavex.cdmwizard.model.api.input.NormalChoice;
import com.cytavex.cdmwizard.model.api.input.Question;
import com.cytavex.cdmwizard.model.api.output.AbstractChoiceResponseContent;
import com.cytavex.cdmwizard.model.api.output.FreeTextResponseContent;
import com.cytavex.cdmwizard.model.api.output.Response;
import com.cytavex.cdmwizard.model.api.output.ResponseContent;
import com.cytavex.cdmwizard.model.api.validation.ResponseValidator;
import com.cytavex.cdmwizard.util.ViewUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import rx.functions.Func1;

public class DropdownAnswerView extends LinearLayout implements TemporarilyDetachable {

    private final Question question;
    private final ResponseRegistry registry;
    /**
     * Passed only to ResponseValidator for the edit text.
     */
    private final Set<Question> enabledQuestionsSimple;
    private final Func1<Question, Boolean> onValidNextListener;

    /**
     * The same list is given to the adapter and to ChoiceHelper, and spinner positions are used
     * directly as indexes into it.
     */
    private final List<AbstractChoice> choices;
    private final StringifierArrayAdapter<AbstractChoice> baseAdapter;
    private final ChoiceHelper choiceHelper;

    /**
     * These three are replaced by new instances on every createView.
     */
    private EditText editText;
    private TextView textView;
    private Spinner spinner;

    public DropdownAnswerView(Context context,
                              Question question,
                              ResponseRegistry responses,
                              Set<EnabledQuestion> allEnabledQuestions,
                              Set<Question> enabledQuestionsSimple,
                              Map<String, Question> questionsByRef,
                              Func1<Question, Boolean> onValidNextListener) {
        super(context);
        // Runs before any field is set. A question whose answer is not a MultiChoiceAnswer fails
        // on the cast inside.
        checkSupports(question);

        this.question = question;
        this.registry = responses;
        this.enabledQuestionsSimple = enabledQuestionsSimple;
        this.onValidNextListener = onValidNextListener;

        // Copied into an ArrayList because the list from Arrays.asList has a fixed size.
        choices = new ArrayList<>(Arrays.asList(multiChoiceAnswer().choices()));
        baseAdapter = new StringifierArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, choices);
        baseAdapter.setStringifier(AbstractChoice::label);
        baseAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        if (!multiChoiceAnswer().singleAnswer() && multiChoiceAnswer().dropDown()) {
            throw new IllegalArgumentException("MultiChoiceAnswerView: "
                    + "DropDown only supported for single answers! "
                    + "Question: " + question.ref());
        }

        // this::createView lets the helper rebuild the whole view against the same choices list
        // and registry.
        choiceHelper = new ChoiceHelper(
                allEnabledQuestions,
                questionsByRef,
                choices,
                registry,
                multiChoiceAnswer(),
                this::createView
                );

        // Must run after choiceHelper is assigned, because the spinner listener it installs calls
        // into the helper.
        createView();

        Response response = responses.getOrCreateResponse(question);
        // Started only after the views exist, with this view passed to the helper.
        choiceHelper.startCustomChoiceAutoUpdate(this, response);
    }

    private static void checkSupports(Question question) {
        MultiChoiceAnswer answer = (MultiChoiceAnswer) question.answer();
        // Two rules: the answer must be a dropdown, and it must take a single answer.
        if (!answer.dropDown()) {
            throw new IllegalArgumentException("Only supports dropdown answers.");
        }
        if (!answer.singleAnswer()) {
            throw new IllegalArgumentException("MultiChoiceAnswerView: "
                    + "DropDown only supported for single answers! "
                    + "Question: " + question.ref());
        }
    }

    /**
     * Final because the constructor calls it, so a subclass override cannot run before the
     * subclass is initialised.
     */
    final void createView() {
        // Clearing first keeps a rebuild from stacking a second spinner, edit text and text view.
        removeAllViews();
        setOrientation(VERTICAL);

        // The edit text and spinner listeners capture this response object, so a rebuild rewires
        // them to whatever the registry holds now.
        Response response = registry.getOrCreateResponse(question);

        // The text view and edit text are created before the spinner, since the spinner listener
        // and restoreFrom use all three fields.
        setupTextView();
        setupEditText(response);
        setupSpinner(response);

        restoreFrom(response.singleContent());
        addView(spinner);
        addView(editText);
        addView(textView);
    }

    private void setupTextView() {
        textView = new AppCompatTextView(getContext());
        textView.setAutoLinkMask(Linkify.WEB_URLS);
        textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
    }

    private void setupEditText(Response response) {
        editText = new AppCompatEditText(getContext());
        editText.setVisibility(GONE);
        ViewUtils.applyDefaults(true, editText);
        ResponseValidator.attachTo(editText, question, registry, enabledQuestionsSimple, onValidNextListener);
        editText.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable s) {
                // Reads the spinner's current position and casts that choice to FreeTextChoice.
                // restoreFrom selects the free-text position before calling setText, so this cast
                // sees the right choice when text is restored.
                FreeTextChoice choice = (FreeTextChoice) DropdownAnswerView.this.choices.get(spinner.getSelectedItemPosition());
                response.setSingleContent(new FreeTextResponseContent(s.toString(), choice));
            }
        });
    }

    private void setupSpinner(Response response) {
        spinner = new AppCompatSpinner(getContext());
        spinner.setAdapter(baseAdapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            // Remembers the previous choice for this listener only. A rebuild creates a new
            // listener, so the first selection afterwards disables nothing.
            private AbstractChoice selectedChoice;

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                AbstractChoice oldSelection = selectedChoice;
                selectedChoice = choices.get(position);
                if (selectedChoice instanceof FreeTextChoice) {
                    FreeTextChoice freeTextChoice = (FreeTextChoice) selectedChoice;
                    // Keeps whatever text the edit text already holds, so switching back to a
                    // free-text choice restores its earlier value into the response.
                    response.setSingleContent(new FreeTextResponseContent(editText.getText().toString(), freeTextChoice));
                    editText.setHint(freeTextChoice.hint());
                    editText.setVisibility(VISIBLE);
                } else {
                    // Any other choice replaces the content, so free text drops out of the
                    // response even though the hidden edit text still holds it.
                    response.setSingleContent(new AbstractChoiceResponseContent(selectedChoice));
                    editText.setVisibility(GONE);
                }
                if (selectedChoice instanceof NormalChoice
                        && ((NormalChoice) selectedChoice).showText() != null) {
                    NormalChoice normalChoice = (NormalChoice) selectedChoice;
                    textView.setText(normalChoice.showText());
                    textView.setVisibility(VISIBLE);
                } else {
                    textView.setVisibility(GONE);
                }
                // Example: moving from choice A to choice B enables B's questions first, then
                // disables A's.
                choiceHelper.enableQuestionsFor(selectedChoice);
                if (oldSelection != null) {
                    choiceHelper.disableQuestionsFor(oldSelection);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Only the response and the show text are cleared. The edit text keeps its
                // visibility.
                response.content().clear();
                textView.setVisibility(GONE);
            }
        });
    }

    /**
     * Three cases: stored free text reselects its choice and refills the edit text, any other
     * stored choice reselects it and its show text, and no content selects the first item.
     */
    private void restoreFrom(ResponseContent content) {
        if (content instanceof FreeTextResponseContent) {
            FreeTextResponseContent freeTextContent = (FreeTextResponseContent) content;
            FreeTextChoice freeTextChoice = freeTextContent.associatedChoice();
            int freeTextChoiceIndex = choices.indexOf(freeTextChoice);
            // Passing false means the spinner applies the selection without animating.
            spinner.setSelection(freeTextChoiceIndex, false);
            editText.setText(freeTextContent.value());
            editText.setVisibility(VISIBLE);
        } else if (content != null) {
            AbstractChoiceResponseContent choiceContent = (AbstractChoiceResponseContent) content;
            AbstractChoice choice = choiceContent.associatedChoice();
            int index = choices.indexOf(choice);
            spinner.setSelection(index, false);
            editText.setVisibility(GONE);
            if (choice instanceof NormalChoice && ((NormalChoice) choice).showText() != null) {
                NormalChoice normalChoice = (NormalChoice) choice;
                textView.setText(normalChoice.showText());
                textView.setVisibility(VISIBLE);
            } else {
                textView.setVisibility(GONE);
            }
        } else {
            // With no stored content, the spinner shows the first choice and the edit text stays
            // hidden.
            spinner.setSelection(0, false);
            editText.setVisibility(GONE);
        }
    }

    private MultiChoiceAnswer multiChoiceAnswer() {
        return (MultiChoiceAnswer) question.answer();
    }

    /**
     * Set and cleared by the temporary-detach callbacks below, so isTemporarilyDetachedCompat
     * answers without relying on the platform's own isTemporarilyDetached.
     */
    private boolean isTemporarilyDetached = false;

    // Tracks whether the view is currently temporarily detached from its parent.
    @Override
    public void onStartTemporaryDetach() {
        super.onStartTemporaryDetach();
        isTemporarilyDetached = true;
    }
    @Override
    public void onFinishTemporaryDetach() {
        super.onFinishTemporaryDetach();
        isTemporarilyDetached = false;
    }
    @Override
    public boolean isTemporarilyDetachedCompat() {
        return isTemporarilyDetached;
    }

}
