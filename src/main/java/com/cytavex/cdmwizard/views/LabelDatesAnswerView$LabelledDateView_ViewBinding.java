/*
 * Connects the four widget fields of a LabelledDateView to views looked up by id inside the
 * inflated row, and clears them again in unbind.
 */
package com.cytavex.cdmwizard.views;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cytavex.cdmwizard.R;

public class LabelDatesAnswerView$LabelledDateView_ViewBinding<T extends LabelDatesAnswerView.LabelledDateView> implements Unbinder {
  protected T target;

  /**
   * Each lookup is a required one, so an id absent from the inflated layout throws here rather
   * than leaving a null field; the quoted string names the field in that error.
   */
  public LabelDatesAnswerView$LabelledDateView_ViewBinding(T target, View source) {
    this.target = target;

    target.dateButton = Utils.findRequiredViewAsType(source, R.id.date_button, "field 'dateButton'", Button.class);
    target.editText = Utils.findRequiredViewAsType(source, R.id.dateLabelEditText, "field 'editText'", EditText.class);
    target.remove = Utils.findRequiredView(source, R.id.remove, "field 'remove'");
    target.isUnknown = Utils.findRequiredViewAsType(source, R.id.unknown, "field 'isUnknown'", CheckBox.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A second unbind throws, because the first one ends by clearing target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.dateButton = null;
    target.editText = null;
    target.remove = null;
    target.isUnknown = null;
    this.target = null;
  }
}
