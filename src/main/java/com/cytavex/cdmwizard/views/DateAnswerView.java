/*
 * Shows one question's date answer as a button plus an optional "unknown" checkbox, and keeps the
 * question's Response in step with them. createView fills an empty response with the answer's
 * default date, then wires the button to a date picker and the checkbox to switch between a null
 * date and the default. Each change stores a new DateResponseContent and then calls updateViews,
 * which derives the button text, the enabled state and the checkbox state from the stored date
 * alone.
 */
package com.cytavex.cdmwizard.views;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.cytavex.cdmwizard.DatePickerDialog;
import com.cytavex.cdmwizard.R;
import com.cytavex.cdmwizard.model.api.ResponseRegistry;
import com.cytavex.cdmwizard.model.api.input.DateAnswer;
import com.cytavex.cdmwizard.model.api.input.Question;
import com.cytavex.cdmwizard.model.api.output.DateResponseContent;
import com.cytavex.cdmwizard.model.api.output.Response;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateAnswerView extends LinearLayout {

    @BindView(R.id.unknown)
    CheckBox unknown;
    @BindView(R.id.date_button)
    Button dateButton;

    private final DateAnswer answer;
    private final Response response;

    public DateAnswerView(Context context, Question question, ResponseRegistry responses) {
        super(context);
        this.answer = (DateAnswer) question.answer();
        this.response = responses.getOrCreateResponse(question);
        createView();
    }

    /**
     * A null date means "unknown": the button is disabled and shows the unknown string, and the
     * checkbox is checked.
     */
    private void updateViews() {
        Date date = dateResponseContent().date();
        if (date != null) {
            String formattedDate = SimpleDateFormat.getDateInstance().format(date);
            dateButton.setText(formattedDate);
            dateButton.setEnabled(true);
            unknown.setChecked(false);
        } else {
            dateButton.setText(R.string.unknown);
            dateButton.setEnabled(false);
            unknown.setChecked(true);
        }
    }

    /**
     * Assumes the single content is a DateResponseContent. createView stores one whenever the
     * response is empty.
     */
    private DateResponseContent dateResponseContent() {
        return (DateResponseContent) response.singleContent();
    }

    private void createView() {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        LayoutInflater.from(getContext()).inflate(R.layout.date_answer_view, this);
        ButterKnife.bind(this);
        // Only an empty response gets the default, so a saved date, or a saved null for unknown,
        // survives rebuilding the view.
        if (response.content().isEmpty()) {
            Calendar calendar = answer.defaultDate();
            response.setSingleContent(new DateResponseContent(calendar.getTime()));
        }
        unknown.setVisibility(answer.allowUnknown() ? VISIBLE : GONE);

        // The picker opens on the stored date, or on the default when the date is unknown.
        dateButton.setOnClickListener(button -> DatePickerDialog.show(getContext(), initialDialogDate(), date -> {
            response.setSingleContent(new DateResponseContent(date.getTime()));
            updateViews();
        }));

        // This runs before the checkbox listener is attached, so setting the initial checked state
        // does not write back into the response.
        updateViews();

        unknown.setOnCheckedChangeListener((button, checked) -> {
            if (checked) {
                response.setSingleContent(new DateResponseContent(null));
            } else {
                // Unchecking restores the default date, not a date the user picked earlier.
                response.setSingleContent(new DateResponseContent(answer.defaultDate().getTime()));
            }
            updateViews();
        });
    }

    private Calendar initialDialogDate() {
        // A null value cannot seed a Calendar, so the answer's default is used in that case.
        Date value = dateResponseContent().date();
        if (value == null) {
            return answer.defaultDate();
        } else {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(value);
            return calendar;
        }
    }
}
