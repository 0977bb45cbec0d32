/*
 * Feeds a list of saved responses into RecyclerView rows, each showing the response value with
 * delete and use buttons whose clicks go to an InteractionListener. The owner supplies the list
 * and the listener. Because setSavedResponses does not notify the view, the owner must call a
 * notify method after replacing the list.
 */
package com.cytavex.cdmwizard.savedresponse;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cytavex.cdmwizard.R;
import com.cytavex.cdmwizard.adapter.BaseRecyclerViewAdapter;

import java.util.Collections;
import java.util.List;

class SavedResponseAdapter extends BaseRecyclerViewAdapter<SavedResponseViewHolder> {

    /**
     * An empty default gives zero rows until data arrives.
     */
    private List<SavedResponse> savedResponses = Collections.emptyList();
    /**
     * A no-op default means clicks before setListener do nothing rather than dereference null.
     */
    private InteractionListener listener = new InteractionListener() {
        @Override
        public void onDeleteRequest(SavedResponse savedResponse) {
            // no-op
        }

        @Override
        public void onUseRequest(SavedResponse savedResponse) {
            // no-op
        }
    };

    @Override
    protected SavedResponseViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent,
                                                         int viewType) {
        return new SavedResponseViewHolder(inflater.inflate(R.layout.row_saved_response, parent,
                false));
    }

    @Override
    public void onBindViewHolder(SavedResponseViewHolder holder, int position) {
        // The response is captured per bind, and the click handlers are replaced on every rebind,
        // so a recycled row reports the item it now shows.
        final SavedResponse response = savedResponses.get(position);
        holder.label.setText(response.value());
        holder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDeleteRequest(response);
            }
        });
        holder.use.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onUseRequest(response);
            }
        });
    }

    @Override
    public int getItemCount() {
        return savedResponses.size();
    }

    /**
     * Stores the reference as given, with no copy and no change notification.
     */
    public void setSavedResponses(List<SavedResponse> savedResponses) {
        this.savedResponses = savedResponses;
    }

    public void setListener(InteractionListener listener) {
        this.listener = listener;
    }

    interface InteractionListener {
        void onDeleteRequest(SavedResponse savedResponse);

        void onUseRequest(SavedResponse savedResponse);
    }
}
