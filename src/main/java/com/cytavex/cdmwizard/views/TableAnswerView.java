/*
 * Edits a table-style answer as a list of rows, each a map from field key to entered text. The
 * list is taken from the question's response content, or created and set as that content when the
 * response is empty. Adding, editing and removing rows changes this list in place. The add button
 * stays the last child, and rows are inserted above it. Each field gets a text box and a search
 * button that opens saved responses. The button shows only when the answer allows saving and the
 * saver reports entries for that field and the logged-in user.
 */
package com.cytavex.cdmwizard.views;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatTextView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cytavex.cdmwizard.R;
import com.cytavex.cdmwizard.adapter.TextWatcherAdapter;
import com.cytavex.cdmwizard.login.DbUser;
import com.cytavex.cdmwizard.login.LoginStorage;
import com.cytavex.cdmwizard.model.api.ResponseRegistry;
import com.cytavex.cdmwizard.model.api.input.Question;
import com.cytavex.cdmwizard.model.api.input.TableAnswer;
import com.cytavex.cdmwizard.model.api.input.TableAnswer.Field;
import com.cytavex.cdmwizard.model.api.output.Response;
import com.cytavex.cdmwizard.model.api.output.TableResponseContent;
import com.cytavex.cdmwizard.savedresponse.ResponseSaver;
import com.cytavex.cdmwizard.savedresponse.SavedResponse;
import com.cytavex.cdmwizard.savedresponse.SavedResponseDialog;
import com.cytavex.cdmwizard.util.ViewUtils;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import java8.lang.Iterables;
import java8.util.J8Arrays;
import java8.util.stream.Collectors;

import rx.android.schedulers.AndroidSchedulers;

public class TableAnswerView extends LinearLayout {

    private final Question question;
    /**
     * Read once at construction and used to filter saved responses by user.
     */
    private final DbUser user;

    public TableAnswerView(Context context, Question question, ResponseRegistry registry, ResponseSaver saver) {
        super(context);
        this.question = question;
        // The context must be an Activity; any other context makes this cast throw.
        this.user = new LoginStorage((Activity) getContext()).dbUser();
        createView(registry, saver);
    }

    private void createView(ResponseRegistry registry, ResponseSaver saver) {
        setOrientation(LinearLayout.VERTICAL);

        final Response response = registry.getOrCreateResponse(question);
        final List<Map<String, String>> people;
        // An empty response gets a new row list as its single content; otherwise the existing
        // table content's rows are reused.
        if (response.content().isEmpty()) {
            people = new ArrayList<>();
            response.setSingleContent(new TableResponseContent(people));
        } else {
            people = ((TableResponseContent) response.singleContent()).fields();
        }

        final Button button = new AppCompatButton(getContext());
        button.setText(R.string.addDetails);
        button.setOnClickListener(e -> {
            ViewUtils.hideKeyboard(this);
            // A new row maps every field key to an empty string. A null fields array gives an
            // empty map, and a duplicate key makes toMap throw. Wrapping it in a HashMap gives a
            // map that the text watchers can change.
            Map<String, String> person = new HashMap<>(J8Arrays.stream(((TableAnswer) question.answer()).fields() == null ? new TableAnswer.Field [0] : ((TableAnswer) question.answer()).fields()).collect(Collectors.toMap(Field::key, field -> "")));
            // The row joins the list before its view is built, so its edits and a later removal
            // act on an entry already in the list.
            people.add(person);
            createRowView(people, person, saver);
        });
        // Added before any row, so it stays the last child and rows are inserted at the index just
        // before it.
        addView(button);

        // Existing rows from the response are rebuilt in their stored order.
        if (!response.content().isEmpty()) {
            for (Map<String, String> person : ((TableResponseContent) response.singleContent()).fields())
                createRowView(people, person, saver);
        }
    }

    private void createRowView(List<Map<String, String>> people, Map<String, String> person, ResponseSaver saver) {
        final ViewGroup.LayoutParams lpMatchWidthPresetHeight = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final LinearLayout newView = new LinearLayout(getContext());
        newView.setOrientation(LinearLayout.VERTICAL);
        newView.setLayoutParams(lpMatchWidthPresetHeight);
        // A null fields array builds no inputs, leaving only the remove button in the row.
        for (final Field field : ((TableAnswer) question.answer()).fields() == null ? new Field[0] : ((TableAnswer) question.answer()).fields()) {
            if (field.label() != null) {
                final TextView label = new AppCompatTextView(getContext());
                label.setText(field.label());
                label.setTextSize(16f);
                newView.addView(label);
            }
            final LinearLayout horizontalLayout = new LinearLayout(getContext());
            horizontalLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            final EditText text = createRowEditText(person, field);
            // The button is built beside its EditText so that choosing a saved response can fill
            // that box.
            final View loadSavedResponsesButtonView = createRowSavedResponsesButton(saver, field, text);
            horizontalLayout.addView(text);

            horizontalLayout.addView(loadSavedResponsesButtonView);
            // Added after createRowEditText has set the stored value, so filling the box does not
            // write back into the row. Every later change stores the whole text under the field's
            // key.
            text.addTextChangedListener(new TextWatcherAdapter() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    person.put(field.key(), s.toString());
                }
            });

            newView.addView(horizontalLayout);
        }

        final Button removeButton = new AppCompatButton(getContext());
        removeButton.setText(R.string.remove);
        newView.addView(removeButton);

        removeButton.setOnClickListener(e -> {
            ViewUtils.hideKeyboard(this);
            removeView(newView);
            // Removed by identity: another row may hold equal contents, such as an empty one.
            Iterables.removeIf(people, row -> row == person);
        });

        // Index count minus one puts the row just above the add button. Example: with only the
        // button present the count is 1, so the row goes at index 0.
        addView(newView, getChildCount() - 1);
    }

    private View createRowSavedResponsesButton(ResponseSaver responseSaver, Field field, EditText editText) {
        final View loadSavedResponsesButton = IconButton.singleIcon(getContext(), FontAwesomeIcons.fa_search);
        final SavedResponseDialog.InteractionListener interactionListener = new SavedResponseDialog.InteractionListener() {
            @Override
            public void onUse(SavedResponse response) {
                // setText fires the row's text watcher, so the chosen value also lands in the row
                // map.
                editText.setText(response.value());
            }

            @Override
            public void onClosed(SavedResponseDialog dialog) {
                // Checked again after the dialog closes, because the saved responses for this
                // field may have changed.
                updateSavedResponseButtonVisibility(question, responseSaver, loadSavedResponsesButton, field.key());
            }
        };
        loadSavedResponsesButton.setOnClickListener(l -> {
            new SavedResponseDialog((Activity) getContext(), question, field.key(), interactionListener).show();
        });
        loadSavedResponsesButton.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        updateSavedResponseButtonVisibility(question, responseSaver, loadSavedResponsesButton, field.key());
        return loadSavedResponsesButton;
    }

    @NonNull
    private EditText createRowEditText(Map<String, String> person, Field field) {
        final EditText text = new AppCompatEditText(getContext());
        // The flags ask for sentence capitalisation and a person-name text variation.
        text.setInputType(EditorInfo.TYPE_TEXT_FLAG_CAP_SENTENCES | EditorInfo.TYPE_TEXT_VARIATION_PERSON_NAME);
        text.setText(person.get(field.key()));
        text.setHint(field.hint());
        text.setEms(10);
        // Zero width with weight 1 lets the text box fill the row width left by the search button.
        text.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.f));
        ViewUtils.applyDefaults(true, text);
        return text;
    }

    private void updateSavedResponseButtonVisibility(Question question, ResponseSaver responseSaver, View view, String fieldKey) {
        // When saving is off for this answer, the button is hidden without asking the saver.
        if (!((TableAnswer)question.answer()).saveAnswer())
            view.setVisibility(View.GONE);
        else {
            // The result arrives asynchronously on the main thread, and the button shows only when
            // at least one saved response exists.
            responseSaver.responsesFor(question, fieldKey, user).observeOn(AndroidSchedulers.mainThread()).onBackpressureBuffer().subscribe(responses -> view.setVisibility(responses.isEmpty() ? View.GONE : View.VISIBLE));
        }
    }
}
