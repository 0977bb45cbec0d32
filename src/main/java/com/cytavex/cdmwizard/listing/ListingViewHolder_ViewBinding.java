/*
 * Fills the six annotated view fields of a ListingViewHolder from its row view, and nulls them all
 * on unbind so the holder no longer references those views.
 */
package com.cytavex.cdmwizard.listing;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cytavex.cdmwizard.R;

public class ListingViewHolder_ViewBinding<T extends ListingViewHolder> implements Unbinder {
    protected T target;

    public ListingViewHolder_ViewBinding(T target, View source) {
        this.target = target;

        // Each lookup throws, naming the quoted field, if the id is absent or the view is not of
        // the stated class.
        target.listingName = Utils.findRequiredViewAsType(source, R.id.listing_name, "field 'listingName'", TextView.class);
        target.listingLastModified = Utils.findRequiredViewAsType(source, R.id.listing_last_modified, "field 'listingLastModified'", TextView.class);
        target.buttons = Utils.findRequiredViewAsType(source, R.id.listing_buttons, "field 'buttons'", ViewGroup.class);
        target.edit = Utils.findRequiredViewAsType(source, R.id.listing_edit, "field 'edit'", ImageButton.class);
        target.view = Utils.findRequiredViewAsType(source, R.id.listing_view, "field 'view'", ImageButton.class);
        // The discard field is bound to the listing_discard_draft id.
        target.discard = Utils.findRequiredViewAsType(source, R.id.listing_discard_draft, "field 'discard'", ImageButton.class);
    }

    @Override
    public void unbind() {
        final T target = this.target;
        // Unbinding twice throws, since the first call sets target to null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.listingName = null;
        target.listingLastModified = null;
        target.buttons = null;
        target.edit = null;
        target.view = null;
        target.discard = null;

        this.target = null;
    }
}
