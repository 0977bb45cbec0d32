/*
 * One choice row: it inflates row_choice into itself, binds its check box, radio button, label,
 * extra text and free-text field, and shows either the radio button or the check box depending on
 * Mode. setChecked and boxView both act on the control that the current mode selects, so setMode
 * has to come first for them to reach the visible one; ChoiceAnswerView calls them in that order.
 */
package com.cytavex.cdmwizard.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.cytavex.cdmwizard.R;
import com.cytavex.cdmwizard.model.api.input.AbstractChoice;
import com.cytavex.cdmwizard.model.api.input.NormalChoice;

public class ChoiceRowView extends RelativeLayout {
	/**
	 * Defaults to MULTI, so a row whose mode was never set acts as a check box row.
	 */
	private Mode mode = Mode.MULTI;

	@BindView(R.id.choiceCheckBox) CheckBox checkBox;
	@BindView(R.id.choiceRadioButton) RadioButton radioButton;
	@BindView(R.id.choiceTextView) TextView textView;
	@BindView(R.id.showText) TextView showText;

	@BindView(R.id.freeText) EditText freeText;

	public ChoiceRowView(Context context) {
		super(context);
		init();
	}

	public ChoiceRowView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ChoiceRowView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		final LayoutInflater inflater = LayoutInflater.from(getContext());
		// Passing true attaches the layout's views directly under this row before ButterKnife
		// binds them.
		inflater.inflate(R.layout.row_choice, this, true);
		ButterKnife.bind(this);
		// A tap anywhere on the row clicks the visible box, unless that box is disabled.
		this.setOnClickListener((view) -> {
			if (boxView().isEnabled()) {
				boxView().performClick();
			}
		});
	}

	/**
	 * Sets the text only; whether it shows is left to the caller.
	 */
	void setupActivationText(AbstractChoice choice) {
		boolean hasShowText = choice instanceof NormalChoice && ((NormalChoice)choice).showText() != null;
		if (hasShowText) {
			showText.setText(((NormalChoice)choice).showText());
		}
	}

	void setMode(Mode mode) {
		this.mode = mode;
		notifyModeChanged(mode);
	}

	private void notifyModeChanged(Mode mode) {
		switch (mode) {
			case SINGLE:
				radioButton.setVisibility(VISIBLE);
				checkBox.setVisibility(GONE);
				break;
			case MULTI:
				radioButton.setVisibility(GONE);
				checkBox.setVisibility(VISIBLE);
				break;
			default:
				throw new IllegalArgumentException("Unknown mode.");
		}
	}

	/**
	 * Only the current mode's control changes; the hidden one keeps its own state.
	 */
	void setChecked(boolean checkedState) {
		switch (mode) {
			case SINGLE:
				radioButton.setChecked(checkedState);
				break;
			case MULTI:
				checkBox.setChecked(checkedState);
				break;
			default:
				throw new IllegalArgumentException("Unknown mode.");
		}
	}

	CompoundButton boxView() {
		switch (mode) {
			case SINGLE:
				return radioButton;
			case MULTI:
				return checkBox;
			default:
				throw new IllegalArgumentException("Unknown mode.");
		}
	}

	enum Mode {
		SINGLE,
		MULTI,
	}
}
