/*
 * Supplies the single line of text for each row of a single-choice list, passing the action
 * listener through to OneLineSingleChoiceAdapter. Each entity's toString gives the text, and a
 * null slot gives an empty string.
 */
package com.eldebex.smsparser3.adapters;

import android.content.Context;

import com.eldebex.smsparser3.adapters.base.BaseListAdapter;
import com.eldebex.smsparser3.adapters.base.OneLineSingleChoiceAdapter;
import com.eldebex.smsparser3.model2.Entity;
import com.eldebex.smsparser3.views.EmptyRecyclerView;

import java.util.List;

public final class ListTextAdapter extends OneLineSingleChoiceAdapter {

    public ListTextAdapter(Context context, BaseListAdapter.ActionListener2 listener,
                           EmptyRecyclerView listView, List<Entity> items) {
        super(context, listener, listView, items);
    }

    @Override
    protected String getItemText(int position) {
        Entity item = items.get(position);
        if (item != null) {
            return item.toString();
        }
        return "";
    }
}
