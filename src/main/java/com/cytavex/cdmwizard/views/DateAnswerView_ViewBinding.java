/*
 * Finds the unknown checkbox and the date button by id and assigns them to a DateAnswerView's
 * fields. unbind nulls both fields and the target, and throws if it is called again.
 */
package com.cytavex.cdmwizard.views;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cytavex.cdmwizard.R;

public class DateAnswerView_ViewBinding<T extends DateAnswerView> implements Unbinder {
  protected T target;

  public DateAnswerView_ViewBinding(T target, View source) {
    this.target = target;

    target.unknown = Utils.findRequiredViewAsType(source, R.id.unknown, "field 'unknown'", CheckBox.class);
    target.dateButton = Utils.findRequiredViewAsType(source, R.id.date_button, "field 'dateButton'", Button.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.unknown = null;
    target.dateButton = null;

    this.target = null;
  }
}
