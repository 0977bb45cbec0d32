package com.cytavex.cdmwizard.util;

import android.content.Context;
import android.content.res.Resources;
import android.text.InputType;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public final class ViewUtils {

    private ViewUtils() { /* no instances */ }

    /**
     * Uses the system display metrics, so it also works in static initialisers without a Context.
     */
    public static int dpToPx(double dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) dp,
                Resources.getSystem().getDisplayMetrics()));
    }

    public static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * The view should already have focus.
     */
    public static void showKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view.findFocus() != null ? view.findFocus() : view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * A single-line field gets the Next action, on which ResponseValidator validates the input; a
     * multi-line field keeps Enter for new lines. A single-line field is made so without
     * setSingleLine(true), which sets the text again and so fires the text watchers already
     * attached: building a view changes no answer.
     */
    public static void applyDefaults(boolean singleLine, EditText editText) {
        if (singleLine) {
            editText.setRawInputType(editText.getInputType() & ~InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            editText.setMaxLines(1);
            editText.setHorizontallyScrolling(true);
            editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        } else {
            editText.setSingleLine(false);
        }
    }
}
