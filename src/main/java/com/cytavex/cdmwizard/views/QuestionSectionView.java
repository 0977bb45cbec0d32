/*
 * Shows one question section as a scrolling vertical list with one QuestionView per question, kept
 * in an array in section order. Each question view is given tryFocusNext as its callback, so
 * finishing one question can move focus to the section's next one. focus scrolls to the matching
 * view and then shows the keyboard for text input, or hides it for other inputs.
 */
package com.cytavex.cdmwizard.views;

import android.content.Context;
import android.support.annotation.NonNull;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.cytavex.cdmwizard.model.api.EnabledQuestion;
import com.cytavex.cdmwizard.model.api.ResponseRegistry;
import com.cytavex.cdmwizard.model.api.input.Question;
import com.cytavex.cdmwizard.model.api.input.QuestionSection;
import com.cytavex.cdmwizard.savedresponse.ResponseSaver;
import com.cytavex.cdmwizard.util.ViewUtils;
import com.cytavex.cdmwizard.util.collection.ObservableSet;

import java.util.Map;

public class QuestionSectionView extends ScrollView {
  private final QuestionSection questionSection;
  private final QuestionView[] questionViews;

  public QuestionSectionView(Context context, QuestionSection questionSection, ResponseRegistry responseRegistry,
                             Map<String, Question> questionsById, ObservableSet<EnabledQuestion> enabledQuestions, ObservableSet<Question> enabledQuestionsSimple, ResponseSaver responseSaver) {
    super(context);
    this.questionSection = questionSection;
    // Sized up front and filled by createView at the same indexes as questions(), which focus
    // later searches.
    this.questionViews = new QuestionView[questionSection.questions().length];

    createView(responseRegistry, questionsById, enabledQuestions, enabledQuestionsSimple, responseSaver);
  }

  private void createView(ResponseRegistry responseRegistry, Map<String, Question> questionsById, ObservableSet<EnabledQuestion> enabledQuestions, ObservableSet<Question> enabledQuestionsSimple, ResponseSaver responseSaver) {
    // Add questions to layout.
    LinearLayout layout = new LinearLayout(getContext());
    layout.setOrientation(LinearLayout.VERTICAL);

    Question[] questions = questionSection.questions();
    for (int i=0; i<questions.length; i++) {
      Question question = questions[i];
      QuestionView questionView = new QuestionView(getContext(), question, responseRegistry, questionsById, enabledQuestions, enabledQuestionsSimple, responseSaver, this::tryFocusNext);
      questionViews[i] = questionView;
      layout.addView(questionView);
    }
    // A ScrollView holds a single direct child, so all question views go into this one linear
    // layout.
    addView(layout);

    // Clicking (i.e. touching) anywhere on the view should make the keyboard hide.
    layout.setOnClickListener((v) -> ViewUtils.hideKeyboard(QuestionSectionView.this));
  }

  /**
   * Returns false when nextQuestionFor gives null, leaving the caller to handle it; otherwise
   * focuses that question and returns true.
   */
  public boolean tryFocusNext(Question currentQuestion) {
    Question next = questionSection.nextQuestionFor(currentQuestion);
    if (next != null) {
      focus(next);
      return true;
    }
    else {
      return false;
    }
  }

  /**
   * Focuses a particular question. The question view must be on this page.
   */
  public void focus(@NonNull Question question) {
    for (QuestionView qv : questionViews) {
      if (question.equals(qv.getQuestion())) {
        // getTop is measured inside the inner layout, which is the scrolled content, so this
        // brings the question's top edge to the top of the visible area.
        this.scrollTo(0, qv.getTop());

        if (qv.hasTextInput()) {
          // Text fields display a keyboard when focused.
          if (qv.requestFocus()) {
            // Reached only when requestFocus returned true, so no keyboard appears for a view that
            // refused focus.
            ViewUtils.showKeyboard(qv);
          }
        }
        else {
          // Other elements take focus only to clear it, and the keyboard is hidden.
          qv.requestFocus();
          // Requesting focus first pulls it away from any text field that held it, and clearing it
          // then leaves no field focused.
          qv.clearFocus();
          ViewUtils.hideKeyboard(qv);
        }
        return;
      }
    }
    // Reached when no view's question equals the argument, for example a question belonging to
    // another section.
    throw new IllegalArgumentException("Question view not found in this section view.");
  }
}
