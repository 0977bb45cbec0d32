/*
 * Builds the answer view for a question that takes any number of labelled dates: a vertical list
 * of rows, one per response content entry, above a button that adds a new row. Each row edits one
 * MultiLabelDateResponseContent in the shared Response; entries are replaced rather than changed,
 * so every edit removes the row's current entry from the response content and adds a new one. Rows
 * loaded from the registry are not added to the content again, while rows created by the button
 * add their entry when they are built.
 */
package com.cytavex.cdmwizard.views;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.text.Editable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.cytavex.cdmwizard.DatePickerDialog;
import com.cytavex.cdmwizard.R;
import com.cytavex.cdmwizard.adapter.TextWatcherAdapter;
import com.cytavex.cdmwizard.model.api.ResponseRegistry;
import com.cytavex.cdmwizard.model.api.input.MultiLabelDateAnswer;
import com.cytavex.cdmwizard.model.api.input.Question;
import com.cytavex.cdmwizard.model.api.output.MultiLabelDateResponseContent;
import com.cytavex.cdmwizard.model.api.output.Response;
import com.cytavex.cdmwizard.util.Reference;
import com.cytavex.cdmwizard.util.ViewUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import java8.util.stream.StreamSupport;

public class LabelDatesAnswerView extends LinearLayout {
  private final Question question;
  private final Calendar defaultDate;

  public LabelDatesAnswerView(Context context, Question question, ResponseRegistry responseRegistry) {
    super(context);
    this.question = question;
    createView(responseRegistry);
    // defaultDate is set after createView, which works because it is only read when the add button
    // is clicked, after construction has finished.
    defaultDate = ((MultiLabelDateAnswer) question.answer()).defaultDate();
  }

  /**
   * With the button as the only child the count is 1 and the row goes to index 0; with the button
   * and two rows, a count of 3 puts it at index 2, just above the button; max keeps the index at 0
   * for an empty layout.
   */
  private void createDateView(Response response, MultiLabelDateResponseContent content, boolean addedByUser) {
    // Insert above the "add" button, which stays the last child.
    addView(new LabelledDateView(getContext(), question, response, content, addedByUser), Math.max(getChildCount()-1, 0));
  }

  private void createView(ResponseRegistry responseRegistry) {
    setOrientation(LinearLayout.VERTICAL);
    Response response = responseRegistry.getOrCreateResponse(question);
    Button button = new AppCompatButton(getContext());
    button.setText(R.string.addKeyDate);
    button.setOnClickListener(v -> {
      ViewUtils.hideKeyboard(LabelDatesAnswerView.this);
      // New rows start at the question's default date with an empty label.
      createDateView(response, new MultiLabelDateResponseContent(defaultDate.getTime(), ""), true);
    });
    // The button is added before the stored entries so that createDateView can place their rows
    // above it.
    addView(button);

    // Every stored entry must be a MultiLabelDateResponseContent, or the cast throws
    // ClassCastException; addedByUser is false because these entries are already in the response.
    StreamSupport.stream(response.content())
      .map(cont -> (MultiLabelDateResponseContent) cont)
      .forEach(cont -> createDateView(response, cont, false));
  }

  static class LabelledDateView extends LinearLayout {
    @BindView(R.id.date_button) Button dateButton;
    @BindView(R.id.dateLabelEditText) EditText editText;
    @BindView(R.id.remove) View remove;
    @BindView(R.id.unknown) CheckBox isUnknown;

    public LabelledDateView(Context context, Question question, Response response, MultiLabelDateResponseContent initialContent, boolean addedByUser) {
      super(context);
      setOrientation(LinearLayout.VERTICAL);
      setGravity(Gravity.CENTER_HORIZONTAL);
      LayoutInflater.from(getContext()).inflate(R.layout.row_date, this, true);
      ButterKnife.bind(this);

      // Widgets are filled before any listener is attached, so the setChecked and setText calls
      // here do not fire the listeners that rewrite the response.
      updateButtonAndCheckBox(initialContent);
      editText.setText(initialContent.label());
      editText.setHint(question.answer().hint());
      ViewUtils.applyDefaults(true, editText);
      if (addedByUser) {
        response.content().add(initialContent);
      }

      // Holds the entry this row currently owns in the response; each listener swaps the old entry
      // out, adds the new one and then updates this, so the next remove finds the right object.
      Reference<MultiLabelDateResponseContent> currentLabelResponseContent = new Reference<>(initialContent);
      dateButton.setOnClickListener(v ->
        DatePickerDialog.show(getContext(), initialDialogDate(currentLabelResponseContent), pickedDate -> {
          MultiLabelDateResponseContent updatedCont = new MultiLabelDateResponseContent(pickedDate.getTime(), currentLabelResponseContent.value.label());
          response.content().remove(currentLabelResponseContent.value);
          response.content().add(updatedCont);
          currentLabelResponseContent.value = updatedCont;
          updateButtonAndCheckBox(updatedCont);
        })
      );
      editText.addTextChangedListener(new TextWatcherAdapter() {
        @Override
        public void afterTextChanged(Editable editable) {
          MultiLabelDateResponseContent updatedCont = new MultiLabelDateResponseContent(currentLabelResponseContent.value.date(), editable.toString());
          response.content().remove(currentLabelResponseContent.value);
          response.content().add(updatedCont);
          currentLabelResponseContent.value = updatedCont;
        }
      });
      // The row expects its parent to be a LabelDatesAnswerView; it leaves that layout and takes
      // its current entry out of the response.
      remove.setOnClickListener(v -> {
        ViewUtils.hideKeyboard(LabelledDateView.this);
        ((LabelDatesAnswerView) getParent()).removeView(LabelledDateView.this);
        //noinspection SuspiciousMethodCalls
        response.content().remove(currentLabelResponseContent.value);
      });
      isUnknown.setOnCheckedChangeListener((button, checked) -> {
        ViewUtils.hideKeyboard(LabelledDateView.this);
        Date date;
        // Unchecking sets today's date, not the question's default date, and keeps the label.
        if (checked) {
          date = null;
        }
        else {
          date = new Date();
        }

        MultiLabelDateResponseContent updatedCont = new MultiLabelDateResponseContent(date, currentLabelResponseContent.value.label());
        response.content().remove(currentLabelResponseContent.value);
        response.content().add(updatedCont);
        currentLabelResponseContent.value = updatedCont;

        if (date != null) {
          String buttonText = SimpleDateFormat.getDateInstance().format(date);
          dateButton.setText(buttonText);
          dateButton.setEnabled(true);
        }
        else {
          dateButton.setText(R.string.unknown);
          dateButton.setEnabled(false);
        }
      });
    }

    private void updateButtonAndCheckBox(MultiLabelDateResponseContent initialContent) {
      Date date = initialContent.date();
      if (date != null) {
        dateButton.setText(SimpleDateFormat.getDateInstance().format(date));
        dateButton.setEnabled(true);
        isUnknown.setChecked(false);
      }
      else {
        dateButton.setText(R.string.unknown);
        dateButton.setEnabled(false);
        isUnknown.setChecked(true);
      }
    }

    /**
     * Falls back to today only when the reference holds nothing; the date button is disabled
     * whenever the entry's date is null, so the picker opens from a stored date.
     */
    private static Calendar initialDialogDate(Reference<MultiLabelDateResponseContent> currentLabelContent) {
      Calendar calendar = Calendar.getInstance();
      if (currentLabelContent.value != null) {
        calendar.setTime(currentLabelContent.value.date());
      }
      return calendar;
    }
  }
}
