/*
 * Forwards a click on a widget row to WidgetAdapter.notifyItemAction, using the position and
 * widget captured when the row was bound rather than the holder's current position.
 */
package com.eldebex.smsparser3.adapters;

import android.view.View;

import com.eldebex.smsparser3.model2.Widget;

final class WidgetClickListener implements View.OnClickListener {

    private final WidgetAdapter adapter;
    private final Widget item;
    private final int position;

    WidgetClickListener(WidgetAdapter adapter, int position, Widget item) {
        this.adapter = adapter;
        this.position = position;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        adapter.notifyItemAction(position, item);
    }
}
