/*
 * Plain clickable list with no menu, drag or selection. The item layout is fixed to list_item_sms,
 * and a click on a row's main content reports the entity through
 * ActionListener2.onMenuItemSelected with a null MenuItem. Subclasses supply fillItem and
 * onCreateViewHolder.
 */
package com.eldebex.smsparser3.adapters.base;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.viewholders.BaseViewHolder;
import com.eldebex.smsparser3.model2.Entity;
import com.eldebex.smsparser3.views.EmptyRecyclerView;

import java.util.List;

public abstract class SimpleListAdapter extends BaseListAdapter {

    public SimpleListAdapter(Context context, ActionListener2 listener, EmptyRecyclerView recyclerView, List<Entity> items) {
        super(context, listener, recyclerView, 0, false, R.layout.list_item_sms, items);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((BaseViewHolder) holder, position);
    }

    /**
     * Replaces the base bind, so no menu or drag-handle handling runs; only the click listener and
     * fillItem do.
     */
    @Override
    public final void bindItem(BaseViewHolder holder, int position) {
        holder.mainContent.setOnClickListener(new SimpleClickListener(this, position));
        fillItem(holder, position);
    }

    /**
     * Builds the row from list_item_main_simple, appending the item layout to main_content. The
     * inherited createItemView remains available as an alternative.
     */
    protected final View createSimpleItemView() {
        LayoutInflater inflater = LayoutInflater.from(context);
        View itemView = inflater.inflate(R.layout.list_item_main_simple, null);
        ViewGroup itemLayout = itemView.findViewById(R.id.main_content);
        inflater.inflate(itemLayoutRes, itemLayout, true);
        return itemView;
    }

    final void onItemClicked(int position) {
        if (listener != null) {
            // The MenuItem is null to mark a plain click rather than a menu pick.
            listener.onMenuItemSelected(SimpleListAdapter.this, position, null, items.get(position));
        }
    }
}
