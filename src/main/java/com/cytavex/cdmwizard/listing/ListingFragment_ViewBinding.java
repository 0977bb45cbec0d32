/*
 * Connects ListingFragment's list and swipe-refresh fields and its add button to views in the
 * fragment's layout. unbind clears them again.
 */
package com.cytavex.cdmwizard.listing;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cytavex.cdmwizard.R;

public class ListingFragment_ViewBinding<T extends ListingFragment> implements Unbinder {
    protected T target;

    private View listingAddView;

    public ListingFragment_ViewBinding(final T target, View source) {
        this.target = target;

        // A required lookup throws if the id is missing or the view is of another type, so a
        // layout mismatch fails here at bind time.
        target.list = Utils.findRequiredViewAsType(source, R.id.listing_list, "field 'list'", RecyclerView.class);
        target.swipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.listing_swipe_refresh, "field 'swipeRefreshLayout'", SwipeRefreshLayout.class);
        View view;
        view = Utils.findRequiredView(source, R.id.listing_add, "method 'onAddResponseClicked'");
        listingAddView = view;
        // The debouncing listener drops rapid repeat clicks, so a double tap does not trigger two
        // adds.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onAddResponseClicked();
            }
        });
    }

    @Override
    public void unbind() {
        final T target = this.target;
        // A second unbind is rejected because target is set to null at the end of the first.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.list = null;
        target.swipeRefreshLayout = null;

        listingAddView.setOnClickListener(null);
        listingAddView = null;

        this.target = null;
    }
}
