/*
 * Lets a RecyclerView.Adapter feed a list widget that expects a BaseAdapter: the count and IDs
 * come straight from the wrapped adapter, and each row view is made and bound through its view
 * holders.
 */
package com.cytavex.cdmwizard.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Represents the BaseAdapter which wraps Recycler view.
 *
 */
public class RecyclerBaseAdapter<VH extends RecyclerView.ViewHolder> extends BaseAdapter {
  private final RecyclerView.Adapter<VH> adapter;
  public RecyclerBaseAdapter(RecyclerView.Adapter<VH> adapter) {
    this.adapter = adapter;
  }

  @Override
  public int getCount() {
    return adapter.getItemCount();
  }

  @Override
  public Object getItem(int position) {
    throw new UnsupportedOperationException();
  }

  @Override
  public long getItemId(int position) {
    return adapter.getItemId(position);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    VH holder;
    // A new row gets a holder for the position's view type, stored in the view's tag, so a
    // recycled view gives back its existing holder and is only rebound.
    if (convertView == null) {
      int type = adapter.getItemViewType(position);
      holder = adapter.createViewHolder(parent, type);
      holder.itemView.setTag(holder);
    } else {
      holder = (VH) convertView.getTag();
    }
    adapter.onBindViewHolder(holder, position);
    return holder.itemView;
  }
}
