/*
 * Row tap handler that keeps the adapter, the position and the DatedEntry captured when the row
 * was bound, and passes them unchanged to ItemClickAdapter.notifyItemClicked on each click.
 */
package com.eldebex.smsparser3.adapters;

import android.view.View;

import com.eldebex.smsparser3.model.DatedEntry;

final class ItemClickListener implements View.OnClickListener {
    private final ItemClickAdapter adapter;
    private final int position;
    private final DatedEntry item;

    ItemClickListener(final ItemClickAdapter adapter,
                      final int position, final DatedEntry item) {
        this.adapter = adapter;
        this.position = position;
        this.item = item;
    }

    @Override
    public final void onClick(View v) {
        adapter.notifyItemClicked(position, item);
    }
}
