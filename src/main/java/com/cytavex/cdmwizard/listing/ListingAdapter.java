/*
 * Binds a list of Listing rows to a RecyclerView. Each row gets its title and subtitle, and the
 * view button is shown only for downloadable rows. View, edit and discard taps go to an
 * InteractionListener, and discard first asks for confirmation in a dialog whose wording depends
 * on whether the row is a draft. The responses, the listener and the most-recent-only flag are set
 * through setters and read at bind time.
 */
package com.cytavex.cdmwizard.listing;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.cytavex.cdmwizard.R;

import java.util.Collections;
import java.util.List;

public class ListingAdapter extends RecyclerView.Adapter<ListingViewHolder> {
    private static final boolean IGNORE_USER_TYPE_IN_DEBUG = false;

    private final Context context;
    /**
     * Starts empty, so getItemCount returns 0 until setResponses is called.
     */
    private List<Listing> responses = Collections.emptyList();
    private InteractionListener listener = null;
    private boolean onlyEnableEditingMostRecent = false;

    public ListingAdapter(Context context) {
        this.context = context;
    }

    @Override
    public ListingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return ListingViewHolder.create(parent);
    }

    @Override
    public void onBindViewHolder(ListingViewHolder holder, int position) {
        Listing listing = responses.get(position);

        // When only the most recent response may be edited, every row after position 0 sends edit
        // taps to showUpgrade. For example, position 2 with the flag set gives true, while
        // position 0 still edits.
        boolean showUpgrade = onlyEnableEditingMostRecent && position > 0;

        holder.listingName.setText(buildTitle(listing));
        holder.listingLastModified.setText(listing.subtitle(context));

        holder.view.setVisibility(listing.isDownloadable() ? View.VISIBLE : View.GONE);
        holder.discard.setVisibility(View.VISIBLE);

        // Click listeners are reassigned on every bind because holders are recycled. The lambdas
        // capture this row's listing and showUpgrade value.
        holder.view.setOnClickListener(v -> listener.view(listing));
        holder.discard.setOnClickListener(v -> askDiscard(listing));
        holder.edit.setOnClickListener(v -> {
            if (showUpgrade) {
                listener.showUpgrade();
            } else {
                listener.edit(listing);
            }
        });
    }

    private void askDiscard(Listing listing) {
        // The title starts as the report wording and is replaced only for drafts.
        int message, positiveButton, negativeButton, title = R.string.discard_report;
        if (listing instanceof DraftListing) {
            message = R.string.would_you_like_to_discard_draft;
            title = R.string.discard_draft;
            negativeButton = R.string.keep_draft;
            positiveButton = R.string.discard_draft;
        } else {
            message = R.string.would_you_like_to_delete_report;
            negativeButton = R.string.keep_report;
            positiveButton = R.string.discard_report;
        }
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton(negativeButton, null)
                .setPositiveButton(positiveButton, (dialog, which) -> listener.discard(listing))
                .show();
    }

    private String buildTitle(Listing listing) {
        return listing.title(context);
    }

    @Override
    public int getItemCount() {
        return responses.size();
    }

    /**
     * Stores the list reference as given and sends no change notification from here.
     */
    public void setResponses(List<Listing> responses) {
        this.responses = responses;
    }

    public void setListener(InteractionListener listener) {
        this.listener = listener;
    }

    /**
     * The flag is read at bind time, so rows already on screen keep their old edit behaviour until
     * they are rebound.
     */
    public void setOnlyEnableEditingMostRecent(boolean onlyEnableEditingMostRecent) {
        this.onlyEnableEditingMostRecent = onlyEnableEditingMostRecent;
    }

    interface InteractionListener {
        void view(Listing listing);
        void edit(Listing listing);
        void discard(Listing listing);
        void showUpgrade();
    }
}
