/*
 * Shows a date picker in an alert dialog, preset to the given date, and passes the chosen date to
 * a callback. The callback runs only when the confirm button is pressed; dismissing the dialog
 * gives no result.
 */
package com.cytavex.cdmwizard;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.DatePicker;

import java.util.Calendar;

import java8.util.function.Consumer;

public class DatePickerDialog {

    private DatePickerDialog() {
    }

    public static void show(Context context, Calendar currentDate,
                            Consumer<Calendar> dateCallback) {

        DatePicker dateView = createDatePickerView(context, currentDate);

        DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
            // The result starts from the current moment, so its time of day is when the button was
            // pressed, not midnight.
            final Calendar selectedDate = Calendar.getInstance();
            selectedDate.set(Calendar.DAY_OF_MONTH, dateView.getDayOfMonth());
            // DatePicker months are zero-based, like Calendar.MONTH, so no conversion is needed.
            selectedDate.set(Calendar.MONTH, dateView.getMonth());
            selectedDate.set(Calendar.YEAR, dateView.getYear());

            dateCallback.accept(selectedDate);
        };

        new AlertDialog.Builder(context).setView(dateView)
                                        .setPositiveButton(R.string.confirm_date, dialogClickListener)
                                        .show();

    }

    private static DatePicker createDatePickerView(Context context, Calendar currentDate) {
        DatePicker datePicker = new DatePicker(context);

        datePicker.init(currentDate.get(Calendar.YEAR),
                currentDate.get(Calendar.MONTH),
                currentDate.get(Calendar.DAY_OF_MONTH),
                null);

        return datePicker;
    }
}
