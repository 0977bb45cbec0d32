/*
 * Fills a SavedResponseViewHolder's three view fields from the row view by id when it is
 * constructed, and clears them again in unbind.
 */
package com.cytavex.cdmwizard.savedresponse;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cytavex.cdmwizard.R;

public class SavedResponseViewHolder_ViewBinding<T extends SavedResponseViewHolder> implements Unbinder {
    protected T target;

    public SavedResponseViewHolder_ViewBinding(T target, View source) {
        this.target = target;

        // Each lookup fails with a message naming the field if the view is missing or has the
        // wrong type.
        target.label = Utils.findRequiredViewAsType(source, R.id.saved_response_label, "field 'label'", TextView.class);
        target.delete = Utils.findRequiredViewAsType(source, R.id.saved_response_delete, "field 'delete'", ImageButton.class);
        target.use = Utils.findRequiredViewAsType(source, R.id.saved_response_use, "field 'use'", ImageButton.class);
    }

    @Override
    public void unbind() {
        T target = this.target;
        // target is nulled at the end of unbind, so a second call throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.label = null;
        target.delete = null;
        target.use = null;

        this.target = null;
    }
}
