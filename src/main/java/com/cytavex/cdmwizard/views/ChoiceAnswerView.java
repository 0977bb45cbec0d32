/*
 * Shows one multiple-choice question as a vertical stack of ChoiceRowView rows, one per choice,
 * with a thin divider between neighbours, and keeps the question's Response in step with what the
 * user checks. createView builds the rows from the current response content, so a rebuild shows
 * the saved answers again. ChoiceHelper receives the same choice list and createView as its
 * rebuild callback. Each row's check listener enforces exclusivity, adds or removes response
 * content, and asks ChoiceHelper to enable or disable linked questions. Free-text choices also
 * write their typed text back into the response on every edit.
 */
package com.cytavex.cdmwizard.views;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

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
import com.cytavex.cdmwizard.util.Locks;
import com.cytavex.cdmwizard.util.ViewUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import java8.util.Objects;
import java8.util.stream.StreamSupport;

import rx.functions.Func1;

public class ChoiceAnswerView extends LinearLayout implements TemporarilyDetachable {
	/**
	 * Maps each choice to its row's visible radio button or check box; createChoiceView fills it,
	 * and the check listener walks it to uncheck other rows.
	 */
	private final Map<AbstractChoice, CompoundButton> choiceViewMap = new HashMap<>();
	/**
	 * Shared by both uncheck passes in the check listener; unchecking a row fires that row's own
	 * listener, so those nested calls meet this same lock.
	 */
	private final Lock uncheckLock = new ReentrantLock();
	private final Question question;
	private final ResponseRegistry registry;
	private final List<AbstractChoice> choices;
	private final ChoiceHelper choiceHelper;
	/**
	 * Handed only to ResponseValidator for free-text fields.
	 */
	private final Set<Question> enabledQuestionsSimple;

	private final Func1<Question, Boolean> onValidNextListener;

	/**
	 * True between onStartTemporaryDetach and onFinishTemporaryDetach, and read through
	 * isTemporarilyDetachedCompat.
	 */
	private boolean isTemporarilyDetached = false;

	public ChoiceAnswerView(
		Context context,
		Question question,
		ResponseRegistry registry,
		Set<EnabledQuestion> enabledQuestions,
		Set<Question> enabledQuestionsSimple,
		Map<String, Question> allQuestions,
		Func1<Question, Boolean> onValidNextListener
	) {
		super(context);
		this.question = question;
		this.registry = registry;
		this.enabledQuestionsSimple = enabledQuestionsSimple;
		this.onValidNextListener = onValidNextListener;
		// A mutable copy, and this same list object is given to ChoiceHelper, so both work on one
		// choice list.
		this.choices = new ArrayList<>(Arrays.asList(multiChoiceAnswer().choices()));
		this.choiceHelper = new ChoiceHelper(
			enabledQuestions,
			allQuestions,
			choices,
			registry,
			multiChoiceAnswer(),
			this::createView
		);
		createView();
		// Started after the first build, with the same response that the rows read their checked
		// state from.
		choiceHelper.startCustomChoiceAutoUpdate(this, registry.getOrCreateResponse(question));
	}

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

	private MultiChoiceAnswer multiChoiceAnswer() {
		return (MultiChoiceAnswer) question.answer();
	}

	/**
	 * Rebuilds every row from scratch, and removeAllViews first keeps a rebuild from stacking a
	 * second set of rows. Only the last choice gets no divider, so three choices give five
	 * children: row, divider, row, divider, row.
	 */
	final void createView() {
		removeAllViews();
		final Response associatedResponse = registry.getOrCreateResponse(question);

		this.setOrientation(LinearLayout.VERTICAL);
		Iterator<AbstractChoice> iterator = choices.iterator();
		while (iterator.hasNext()) {
			AbstractChoice choice = iterator.next();
			addChoiceView(choice, associatedResponse, !iterator.hasNext());
		}
	}

	@Nullable
	private static FreeTextResponseContent associatedFreeTextContent(Response associatedResponse, FreeTextChoice choice) {
		// Returns the first free-text entry tied to this choice, or null when there is none.
		return StreamSupport.stream(associatedResponse.content())
			.filter(c -> c instanceof FreeTextResponseContent)
			.filter(c -> Objects.equals(((FreeTextResponseContent) c).associatedChoice(), choice))
			.map(c -> (FreeTextResponseContent) c)
			.findFirst()
			.orElse(null);
	}

	@Nullable
	private static AbstractChoiceResponseContent associatedContent(Response associatedResponse, AbstractChoice choice) {
		// Returns the first choice content tied to this choice; null means the response holds no
		// such content.
		return StreamSupport.stream(associatedResponse.content())
			.filter(c -> c instanceof AbstractChoiceResponseContent)
			.filter(c -> Objects.equals(((AbstractChoiceResponseContent) c).associatedChoice(), choice))
			.map(c -> (AbstractChoiceResponseContent) c)
			.findFirst()
			.orElse(null);
	}

	protected void addChoiceView(AbstractChoice choice, Response associatedResponse, boolean isLastChoice) {
		View choiceView = createChoiceView(choice, associatedResponse);
		this.addView(choiceView);

		if (!isLastChoice) {
			appendDivider();
		}
	}

	private View createChoiceView(final AbstractChoice choice, final Response associatedResponse) {
		// singleAnswer gives radio buttons; otherwise the rows use check boxes.
		final ChoiceRowView.Mode mode = multiChoiceAnswer().singleAnswer() ? ChoiceRowView.Mode.SINGLE : ChoiceRowView.Mode.MULTI;
		final AbstractChoiceResponseContent associatedContent = associatedContent(associatedResponse, choice);
		// A row starts checked when the response already holds content for its choice: plain
		// choice content or, for a free-text choice, a free-text entry.
		final boolean isChecked = (
			associatedContent != null ||
				(
					choice instanceof FreeTextChoice &&
						associatedFreeTextContent(associatedResponse, (FreeTextChoice) choice) != null
				)
		);
		final boolean hasShowText = choice instanceof NormalChoice && ((NormalChoice)choice).showText() != null;
		final ChoiceRowView v = new ChoiceRowView(this.getContext());

		v.setMode(mode);
		v.textView.setText(choice.label());
		v.setupActivationText(choice);
		v.setChecked(isChecked);
		// The extra text shows only for a checked NormalChoice that has one.
		v.showText.setVisibility((hasShowText && isChecked) ? VISIBLE : GONE);
		choiceViewMap.put(choice, v.boxView());

		if (choice instanceof FreeTextChoice) {
			initFreeTextChoice(((FreeTextChoice) choice), associatedResponse, v);
		}

		// Runs on every change of the box, including changes made from code such as the uncheck
		// passes below, not only on taps.
		v.boxView().setOnCheckedChangeListener((button, checked) -> {
			ViewUtils.hideKeyboard(this);
			v.freeText.setEnabled(checked);
			v.showText.setVisibility((hasShowText && checked) ? VISIBLE : GONE);
			if (checked) {
				// Checking any choice in single mode, or a choice that disables others, unchecks
				// every other row.
				if (mode == ChoiceRowView.Mode.SINGLE || choice.disableOtherChoices()) {
					Locks.tryWith(uncheckLock, () -> StreamSupport.stream(choices)
						.filter(c -> c != choice)
						.forEach(c -> choiceViewMap.get(c).setChecked(false))
					);
				}
				// Then any other checked choice that itself disables others is unchecked. Example
				// in multi mode with A, B and exclusive C: checking C unchecks A and B; later
				// checking A skips the first pass, but this pass unchecks C.
				Locks.tryWith(uncheckLock, () -> StreamSupport.stream(choiceViewMap.entrySet())
					.filter(e -> e.getKey() != choice)
					.filter(e -> e.getKey().disableOtherChoices() && e.getValue().isChecked())
					.forEach(e -> e.getValue().setChecked(false))
				);
			}

			// check / uncheck associated content
			final ResponseContent existingContent;
			final ResponseContent newContent;
			if (choice instanceof FreeTextChoice) {
				FreeTextChoice freeTextChoice = (FreeTextChoice) choice;
				existingContent = associatedFreeTextContent(associatedResponse, freeTextChoice);
				newContent = new FreeTextResponseContent(v.freeText.getText().toString(), freeTextChoice);
			} else {
				existingContent = associatedContent(associatedResponse, choice);
				newContent = new AbstractChoiceResponseContent(choice);
			}
			// Content is added only when absent, so checking again never duplicates it. A new
			// free-text entry takes the text that its field shows.
			if (checked && existingContent == null) {
				associatedResponse.content().add(newContent);
			} else if (!checked) {
				// Unchecking drops whichever entry the search above found for this choice.
				associatedResponse.content().remove(existingContent);
			}

			// enable / disable linked questions
			if (checked) {
				// Linked questions follow the checked state of this choice.
				choiceHelper.enableQuestionsFor(choice);
			} else {
				choiceHelper.disableQuestionsFor(choice);
			}
		});

		return v;
	}

	private void initFreeTextChoice(
		FreeTextChoice choice,
		Response associatedResponse,
		ChoiceRowView v
	) {
		// Restores any saved text. The field stays disabled until the choice is checked, which
		// matches the listener's setEnabled(checked).
		FreeTextResponseContent associatedContent = associatedFreeTextContent(associatedResponse, choice);
		v.freeText.setHint(choice.hint());
		v.freeText.setText((associatedContent != null) ? associatedContent.value() : null);
		v.freeText.setEnabled(associatedContent != null);
		ViewUtils.applyDefaults(true, v.freeText);
		ResponseValidator.attachTo(v.freeText, question, registry, enabledQuestionsSimple, onValidNextListener);
		// Every edit swaps the current free-text entry for a new one that holds the whole text.
		v.freeText.addTextChangedListener(new TextWatcherAdapter() {
			@Override
			public void afterTextChanged(Editable s) {
				associatedResponse.replaceContent(
					associatedFreeTextContent(associatedResponse, choice),
					new FreeTextResponseContent(s.toString(), choice)
				);
			}
		});
		v.freeText.setVisibility(VISIBLE);
	}

	private void appendDivider() {
		View dividerLine = new View(this.getContext());
		// A full-width line one pixel high.
		dividerLine.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
		dividerLine.setBackgroundResource(android.R.color.darker_gray);
		this.addView(dividerLine);
	}

	@Override
	public boolean isTemporarilyDetachedCompat() {
		return isTemporarilyDetached;
	}

}
