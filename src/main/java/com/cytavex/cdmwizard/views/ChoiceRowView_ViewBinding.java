/*
 * Looks up five child views of a choice row by id and stores them in the target ChoiceRowView's
 * fields, then clears them on unbind. The constructor does every lookup at once, and unbind can
 * run only once per binding.
 */
package com.cytavex.cdmwizard.views;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cytavex.cdmwizard.R;

public class ChoiceRowView_ViewBinding<T extends ChoiceRowView> implements Unbinder {
  protected T target;

  public ChoiceRowView_ViewBinding(T target, View source) {
    this.target = target;

    // findRequiredViewAsType fails at once if an id is absent or the view has another type, and
    // the quoted field name identifies the field in that error.
    target.checkBox = Utils.findRequiredViewAsType(source, R.id.choiceCheckBox, "field 'checkBox'", CheckBox.class);
    target.radioButton = Utils.findRequiredViewAsType(source, R.id.choiceRadioButton, "field 'radioButton'", RadioButton.class);
    target.freeText = Utils.findRequiredViewAsType(source, R.id.freeText, "field 'freeText'", EditText.class);
    target.textView = Utils.findRequiredViewAsType(source, R.id.choiceTextView, "field 'textView'", TextView.class);
    target.showText = Utils.findRequiredViewAsType(source, R.id.showText, "field 'showText'", TextView.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A cleared target means unbind already ran, so a second call is rejected rather than silently
    // ignored.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.checkBox = null;
    target.radioButton = null;
    target.freeText = null;
    target.textView = null;
    target.showText = null;

    this.target = null;
  }
}
