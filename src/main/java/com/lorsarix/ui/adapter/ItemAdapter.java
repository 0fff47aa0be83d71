/*
 * RecyclerView adapter that shows a list of strings, one ButtonViewHolder row per item inflated
 * from string_list_item. Each row is bound with its string and the removal callback. A null list
 * counts as empty, and removeItem edits the list and then redraws every row.
 */
package com.lorsarix.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorsarix.ui.adapters.ButtonViewHolder;
import com.lorsarix.ui.callback.ItemRemovedListener;
import com.lorsarix.R;

import java.util.List;

public final class ItemAdapter extends RecyclerView.Adapter {

    private List<String> items = null;
    private ItemRemovedListener listener = null;

    @Override
    public final void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final ButtonViewHolder itemHolder = (ButtonViewHolder) holder;
        if (this.items != null) {
            itemHolder.bind(this.items.get(position), this.listener);
        }
    }

    /**
     * Keeps the given list reference, so removeItem also changes the caller's list.
     */
    public ItemAdapter(List<String> items, final ItemRemovedListener listener) {
        this.items = items;
        this.listener = listener;
    }

    @Override
    public final int getItemCount() {
        if (this.items == null) {
            return 0;
        } else {
            return this.items.size();
        }
    }

    public final void removeItem(final String item) {
        if (this.items != null && this.items.size() > 0) {
            // Removes only the first equal string; an absent item leaves the list unchanged but
            // still triggers a full refresh.
            items.remove(item);
            this.notifyDataSetChanged();
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without attaching, because RecyclerView adds the row to its parent itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.string_list_item, parent, false);
        return new ButtonViewHolder(v);
    }
}
