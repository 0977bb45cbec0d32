/*
 * Builds the screen block for one wizard question: it inflates a layout, shows the question label
 * and adds an answer widget chosen by the exact class of the question's answer. It shows or hides
 * itself from the shared set of enabled questions. Visibility is set once at construction and
 * again on each attach. While attached, an observer on that set keeps it current, and the observer
 * is removed on detach. When the block itself takes no focus, focus passes to the answer widget.
 */
package com.cytavex.cdmwizard.views;

import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cytavex.cdmwizard.R;
import com.cytavex.cdmwizard.model.api.EnabledQuestion;
import com.cytavex.cdmwizard.model.api.ResponseRegistry;
import com.cytavex.cdmwizard.model.api.input.DateAnswer;
import com.cytavex.cdmwizard.model.api.input.FreeTextAnswer;
import com.cytavex.cdmwizard.model.api.input.MultiChoiceAnswer;
import com.cytavex.cdmwizard.model.api.input.MultiLabelDateAnswer;
import com.cytavex.cdmwizard.model.api.input.MultiPersonAnswer;
import com.cytavex.cdmwizard.model.api.input.Question;
import com.cytavex.cdmwizard.model.api.input.TableAnswer;
import com.cytavex.cdmwizard.savedresponse.ResponseSaver;
import com.cytavex.cdmwizard.util.collection.ObservableSet;

import java.util.Map;
import java.util.Set;

import rx.functions.Func1;

public class QuestionView extends LinearLayout {

    private final Question question;
    /**
     * Shared set that decides visibility here; it is also handed to some answer widgets.
     */
    private final ObservableSet<Question> enabledQuestionsSimple;
    /**
     * Not called in this class; it is only passed on to the answer widgets that take it.
     */
    private final Func1<Question, Boolean> onValidNextListener;
    // Same instance is registered and unregistered, so removal actually matches
    private final ObservableSet.Observer visibilityObserver = this::updateVisibility;
    /**
     * Assigned during construction by createView; the focus override hands focus to it.
     */
    private View answerView;

    public QuestionView(Context context, Question question, ResponseRegistry registry, Map<String, Question> questions, ObservableSet<EnabledQuestion> enabledQuestions, ObservableSet<Question> enabledQuestionsSimple, ResponseSaver saver, Func1<Question, Boolean> onValidNextListener) {
        super(context);

        this.question = question;
        this.enabledQuestionsSimple = enabledQuestionsSimple;
        this.onValidNextListener = onValidNextListener;

        createView(registry, questions, enabledQuestions, enabledQuestionsSimple, saver);

        // Sets visibility before the view is attached, because the observer is only registered in
        // onAttachedToWindow.
        updateVisibility(enabledQuestionsSimple);
    }

    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        // The answer widget is asked only when the layout itself declines focus, because ||
        // short-circuits.
        return super.requestFocus(direction, previouslyFocusedRect) || answerView != null && answerView.requestFocus();
    }

    private void createView(ResponseRegistry registry, Map<String, Question> questions, ObservableSet<EnabledQuestion> enabledQuestions, ObservableSet<Question> enabledQuestionsSimple, ResponseSaver saver) {
        this.setOrientation(VERTICAL);
        // Passing this as root attaches the layout to this view and returns this view, so the tag
        // ends up on the QuestionView itself.
        View inflated = LayoutInflater.from(getContext()).inflate(R.layout.wizard_question, this);
        inflated.setTag(question);

        TextView inquiryView = (TextView) inflated.findViewById(R.id.inquiry);
        ViewGroup answerContainer = (ViewGroup) inflated.findViewById(R.id.answerContainer);

        inquiryView.setText(question.label());
        answerView = createAnswerView(registry, enabledQuestions, enabledQuestionsSimple, questions, saver);
        answerContainer.addView(answerView);

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Without this, changes to the shared set would keep reaching a view that is off screen.
        enabledQuestionsSimple.removeObserver(visibilityObserver);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Recomputed before subscribing, because the set may have changed while the view was
        // detached and no observer was registered.
        updateVisibility(enabledQuestionsSimple);
        enabledQuestionsSimple.addObserver(visibilityObserver);
    }

    /**
     * GONE rather than INVISIBLE, so a hidden question takes no space in the list.
     */
    final void updateVisibility(ObservableSet<Question> enabledQuestions) {
        setVisibility(
                shouldBeDisplayed(enabledQuestions) ?
                        View.VISIBLE : View.GONE);
    }

    /**
     * The visible flag is always required, and a disabled question also needs to be in the enabled
     * set. Example: disabled, in the set and visible means shown; not disabled but not visible
     * means hidden.
     */
    private boolean shouldBeDisplayed(Set<Question> enabledQuestions) {
        return
                (!question.disabled() || enabledQuestions.contains(question)) &&
                question.visible();
    }

    private View createAnswerView(ResponseRegistry registry, Set<EnabledQuestion> enabledQuestions, Set<Question> enabledQuestionsSimple, Map<String, Question> questions, ResponseSaver saver) {
        // Compares exact classes, so a subclass of a supported answer type matches no branch and
        // ends in the exception.
        Class<?> clazz = question.answer().getClass();
        if (clazz == FreeTextAnswer.class)
            return new FreeTextAnswerView(getContext(), question, registry, saver, enabledQuestionsSimple, onValidNextListener);
        else if (clazz == MultiChoiceAnswer.class) {
            // The dropDown flag decides between a drop-down widget and a list of choices.
            if (((MultiChoiceAnswer) question.answer()).dropDown())
                return new DropdownAnswerView(getContext(), question, registry, enabledQuestions, enabledQuestionsSimple, questions, onValidNextListener);
            else
                return new ChoiceAnswerView(getContext(), question, registry, enabledQuestions, enabledQuestionsSimple, questions, onValidNextListener);
        } else if (clazz == DateAnswer.class)
            return new DateAnswerView(getContext(), question, registry);
        else if (clazz == MultiLabelDateAnswer.class)
            return new LabelDatesAnswerView(getContext(), question, registry);
        else if (clazz == MultiPersonAnswer.class || clazz == TableAnswer.class)
            return new TableAnswerView(getContext(), question, registry, saver);
        else
            throw new UnsupportedOperationException("Answer type not supported!");
    }

    public Question getQuestion() {
        return question;
    }

    /**
     * True only for an answer whose class is exactly FreeTextAnswer.
     */
    public boolean hasTextInput() {
        return question.answer().getClass() == FreeTextAnswer.class;
    }
}
