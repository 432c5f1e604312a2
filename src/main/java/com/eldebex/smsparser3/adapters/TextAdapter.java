/*
 * Supplies the single line of text for each row of a multi-choice list through
 * OneLineMultiChoiceAdapter. Every entity shows its toString, and a null slot shows an empty
 * string.
 */
package com.eldebex.smsparser3.adapters;

import android.content.Context;

import com.eldebex.smsparser3.adapters.base.OneLineMultiChoiceAdapter;
import com.eldebex.smsparser3.model2.Entity;
import com.eldebex.smsparser3.views.EmptyRecyclerView;

import java.util.List;

public final class TextAdapter extends OneLineMultiChoiceAdapter {


    public TextAdapter(Context context, EmptyRecyclerView listView, List<Entity> items) {
        super(context, listView, items);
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
