/*
 * Click handler set on a simple row's main content. It passes the bound position to
 * SimpleListAdapter.onItemClicked, which reports the entity to the listener.
 */
package com.eldebex.smsparser3.adapters.base;

import android.view.View;

final class SimpleClickListener implements View.OnClickListener {
    private final SimpleListAdapter adapter;
    private final int position;

    SimpleClickListener(SimpleListAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public final void onClick(View view) {
        adapter.onItemClicked(position);
    }
}
