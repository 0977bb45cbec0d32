/*
 * Holds a saved-response row's label and its two buttons; ButterKnife fills them from the row view
 * by id in the constructor, and the fields are package-private so the binding class can assign
 * them.
 */
package com.cytavex.cdmwizard.savedresponse;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.cytavex.cdmwizard.R;

class SavedResponseViewHolder extends RecyclerView.ViewHolder {

    @BindView(R.id.saved_response_label) TextView label;
    @BindView(R.id.saved_response_delete) ImageButton delete;
    @BindView(R.id.saved_response_use) ImageButton use;

    public SavedResponseViewHolder(View itemView) {
        super(itemView);
        ButterKnife.bind(this, itemView);
    }
}
