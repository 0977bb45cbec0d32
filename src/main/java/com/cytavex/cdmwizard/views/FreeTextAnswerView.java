/*
 * Builds a horizontal row holding a text field and a search-icon button for one free-text
 * question. The constructor fills the field from the question's stored response, if it has
 * content. After that, each text change is written back as that response's single content.
 * Single-line answers also get a validator built from the enabled-question set and the
 * next-question callback. The button opens a saved-response dialog. It is hidden unless the answer
 * is marked for saving and the saver returns at least one saved response, and this check runs
 * again whenever the dialog closes.
 */
package com.cytavex.cdmwizard.views;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.cytavex.cdmwizard.R;
import com.cytavex.cdmwizard.adapter.TextWatcherAdapter;
import com.cytavex.cdmwizard.login.DbUser;
import com.cytavex.cdmwizard.login.LoginStorage;
import com.cytavex.cdmwizard.model.api.ResponseRegistry;
import com.cytavex.cdmwizard.model.api.input.FreeTextAnswer;
import com.cytavex.cdmwizard.model.api.input.Question;
import com.cytavex.cdmwizard.model.api.output.FreeTextResponseContent;
import com.cytavex.cdmwizard.model.api.output.Response;
import com.cytavex.cdmwizard.model.api.validation.ResponseValidator;
import com.cytavex.cdmwizard.savedresponse.ResponseSaver;
import com.cytavex.cdmwizard.savedresponse.SavedResponse;
import com.cytavex.cdmwizard.savedresponse.SavedResponseDialog;
import com.cytavex.cdmwizard.util.ViewUtils;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import java.util.List;
import java.util.Set;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;

public class FreeTextAnswerView extends LinearLayout implements SavedResponseDialog.InteractionListener {

  private final EditText editText;
  private final View loadSavedResponsesButton;
  private final ResponseSaver responseSaver;
  private final Question question;
  private final DbUser user;

  public FreeTextAnswerView(final Context context, final Question question,
                            final ResponseRegistry responseRegistry,
                            final ResponseSaver responseSaver, Set<Question> enabledQuestionsSimple, Func1<Question, Boolean> onValidNextListener) {
    super(context);
    this.question = question;
    this.responseSaver = responseSaver;
    // The context is cast to Activity here and again in the click handler, so this view must be
    // built with an Activity context or a ClassCastException is thrown.
    this.user = new LoginStorage((Activity) getContext()).dbUser();

    setOrientation(HORIZONTAL);
    this.editText = new AppCompatEditText(context);
    this.loadSavedResponsesButton = IconButton.singleIcon(context, FontAwesomeIcons.fa_search);
    final Response response = responseRegistry.getOrCreateResponse(question);
    // The cast assumes every question passed to this view carries a FreeTextAnswer.
    final FreeTextAnswer answer = (FreeTextAnswer) question.answer();
    // An empty response leaves the field blank so the hint shows; otherwise its single content is
    // assumed to be a FreeTextResponseContent.
    if (!response.content().isEmpty()) {
      editText.setText(((FreeTextResponseContent) response.singleContent()).value());
    }
    // The listener is added after the prefill, so setting the initial text does not write the same
    // value back into the response.
    editText.addTextChangedListener(new TextWatcherAdapter() {
      @Override
      public void afterTextChanged(final Editable editable) {
        response.setSingleContent(new FreeTextResponseContent(editable.toString()));
      }
    });
    editText.setHint(R.string.enterTextHere);

    // The first argument is the negation of multiLine, so it is true for single-line answers and
    // false for multi-line ones.
    ViewUtils.applyDefaults(!answer.multiLine(), editText);
    if (!answer.multiLine()) {
      ResponseValidator.attachTo(editText, question, responseRegistry, enabledQuestionsSimple, onValidNextListener);
    }

    // Sets the first visibility now; later updates come from onClosed.
    updateSavedResponseButtonVisibility(question, responseSaver, loadSavedResponsesButton);
    loadSavedResponsesButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(final View view) {
        // Passing this view as the listener lets the dialog call back onUse and onClosed here.
        new SavedResponseDialog((Activity) context, question, null, FreeTextAnswerView.this).show();
      }
    });

    // Zero width with weight 1 lets the text field take all the width the button leaves over.
    editText.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    loadSavedResponsesButton.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

    addView(editText);
    addView(loadSavedResponsesButton);
  }

  /**
   * Asks the saver for the question's saved responses for the logged-in user and applies the
   * visibility on the main thread, because the view may only be changed from there. Until that
   * result arrives, the view keeps whatever visibility it already had.
   */
  private void updateSavedResponseButtonVisibility(
      Question question, ResponseSaver responseSaver, final View view) {
    FreeTextAnswer answer = (FreeTextAnswer) question.answer();
    if (answer.saveAnswer()) {
      responseSaver.responsesFor(question, null, user)
          .observeOn(AndroidSchedulers.mainThread())
          .onBackpressureBuffer()
          .subscribe(new Action1<List<SavedResponse>>() {
            @Override
            public void call(final List<SavedResponse> responses) {
              view.setVisibility(responses.isEmpty() ? GONE : VISIBLE);
            }
          });
    } else {
      view.setVisibility(GONE);
    }
  }

  @Override
  public void onUse(SavedResponse response) {
    // Setting the text fires afterTextChanged, so the chosen saved value is also stored in the
    // response.
    editText.setText(response.value());
  }

  @Override
  public void onClosed(SavedResponseDialog dialog) {
    // Queries again so the button's visibility matches the saved responses as they stand once the
    // dialog closes.
    updateSavedResponseButtonVisibility(question, responseSaver, loadSavedResponsesButton);
  }
}
