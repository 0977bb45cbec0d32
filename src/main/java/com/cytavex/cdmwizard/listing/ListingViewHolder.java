/*
 * Holds the views of one listing row. create inflates row_listing and ButterKnife fills the
 * annotated fields, which ListingAdapter then populates and wires up.
 */
package com.cytavex.cdmwizard.listing;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.cytavex.cdmwizard.R;

class ListingViewHolder extends RecyclerView.ViewHolder {
    @BindView(R.id.listing_name)
    TextView listingName;
    @BindView(R.id.listing_last_modified)
    TextView listingLastModified;
    @BindView(R.id.listing_buttons)
    ViewGroup buttons;
    @BindView(R.id.listing_edit)
    ImageButton edit;
    @BindView(R.id.listing_view)
    ImageButton view;
    @BindView(R.id.listing_discard_draft)
    ImageButton discard;

    /**
     * The constructor is private, so rows are only made through create.
     */
    private ListingViewHolder(View view) {
        super(view);
        ButterKnife.bind(this, view);
    }

    static ListingViewHolder create(ViewGroup parent) {
        // attachToRoot is false because RecyclerView attaches the row itself. Passing parent still
        // applies its layout params.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_listing, parent, false);
        return new ListingViewHolder(view);
    }
}
