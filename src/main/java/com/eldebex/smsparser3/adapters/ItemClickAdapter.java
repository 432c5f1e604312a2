/*
 * Binds dated entries into a recycler list, showing each entry's full send date and time and its
 * address. A tap on a row goes through ItemClickListener to notifyItemClicked, which reports it to
 * the listener inherited from SimpleListAdapter.
 */
package com.eldebex.smsparser3.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.eldebex.smsparser3.adapters.base.SimpleListAdapter;
import com.eldebex.smsparser3.fragments.BaseFragment;
import com.eldebex.smsparser3.model.DatedEntry;
import com.eldebex.smsparser3.model2.Entity;
import com.eldebex.smsparser3.util.DateUtils;
import com.eldebex.smsparser3.viewholders.BaseViewHolder;
import com.eldebex.smsparser3.viewholders.DateMessageViewHolder;
import com.eldebex.smsparser3.views.EmptyRecyclerView;

import java.util.List;

public final class ItemClickAdapter extends SimpleListAdapter {
    public ItemClickAdapter(Context context, BaseFragment baseFragment,
                            EmptyRecyclerView recyclerView, List<Entity> values) {
        super(context, baseFragment, recyclerView, values);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = createSimpleItemView();
        return new DateMessageViewHolder(itemView);
    }

    /**
     * Called from ItemClickListener, and does nothing when no listener is set. It passes null in
     * the menu-item slot, since a plain row tap carries no chosen item.
     */
    final void notifyItemClicked(int position, DatedEntry item) {
        if (this.listener != null) {
            this.listener.onMenuItemSelected(this, position, null, item);
        }
    }

    @Override
    public void fillItem(BaseViewHolder baseViewHolder, int position) {

        DateMessageViewHolder holder = (DateMessageViewHolder) baseViewHolder;

        // Entries are stored as Entity and cast here, so a non-null element that is not a
        // DatedEntry throws ClassCastException.
        DatedEntry item = (DatedEntry) this.items.get(position);

        // A null element leaves the holder's texts as they were, and a recycled holder may still
        // show a previous row.
        if (item != null) {
            holder.date.setText(DateUtils.getInstance().formatFullDateTime(item.sentAt));

            holder.message.setText(item.address);
        }

        // The listener is attached even when item is null, so tapping such a row still notifies,
        // with a null item. The position is fixed when the row is bound.
        holder.mainContent.setOnClickListener(new ItemClickListener(this, position, item));
    }
}
