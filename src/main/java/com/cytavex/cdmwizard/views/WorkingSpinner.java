/*
 * Spinner that hides item-selected callbacks for selections it already knows about. selectionIndex
 * records the last position, and the wrapping listener forwards onItemSelected only when the new
 * position differs, then records it. Setting a selection with notifyListener false records the
 * position first, so the later callback matches and is dropped. For example, with selectionIndex
 * 2, setSelection(5, false, false) sets it to 5 and the callback for 5 is suppressed; with
 * notifyListener true it stays 2 and the callback for 5 is forwarded.
 */
package com.cytavex.cdmwizard.views;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

public class WorkingSpinner extends Spinner {

    /**
     * -1 matches no adapter position, so the first selection callback is always forwarded.
     */
    private int selectionIndex = -1;

    public WorkingSpinner(Context context) {
        super(context);
    }

    public WorkingSpinner(Context context, int mode) {
        super(context, mode);
    }

    public WorkingSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WorkingSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public WorkingSpinner(Context context, AttributeSet attrs, int defStyleAttr, int mode) {
        super(context, attrs, defStyleAttr, mode);
    }

    public WorkingSpinner(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes, int mode) {
        super(context, attrs, defStyleAttr, defStyleRes, mode);
    }

    public WorkingSpinner(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes, int mode, Resources.Theme popupTheme) {
        super(context, attrs, defStyleAttr, defStyleRes, mode, popupTheme);
    }

    // Unless notifyListener is true, the listener is not told about this selection
    public void setSelection(int position, boolean animate, boolean notifyListener) {
        if (!notifyListener) {
            selectionIndex = position;
        }
        // Delegates to Spinner's own setSelection(int, boolean), which fires the wrapped listener.
        setSelection(position, animate);
    }

    // Forwards only selections that differ from the last known one
    @Override
    public void setOnItemSelectedListener(final OnItemSelectedListener listener) {
        super.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position != selectionIndex && listener != null) {
                    listener.onItemSelected(parent, view, position, id);
                }
                // Recorded even when no listener is set, so a listener added later only hears
                // about real changes.
                selectionIndex = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // Forwarded unconditionally, and selectionIndex keeps its last value.
                if (listener != null) {
                    listener.onNothingSelected(adapterView);
                }
            }
        });
    }
}
