/*
 * Single-choice list whose rows show one line of text. It fixes the item layout to
 * list_item_one_line, wraps it in the radio row from createItemView with a FirstLineViewHolder,
 * and sets the line from getItemText for the bound position.
 */
package com.eldebex.smsparser3.adapters.base;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.viewholders.BaseViewHolder;
import com.eldebex.smsparser3.viewholders.FirstLineViewHolder;
import com.eldebex.smsparser3.model2.Entity;
import com.eldebex.smsparser3.views.EmptyRecyclerView;

import java.util.List;

public abstract class OneLineSingleChoiceAdapter extends SingleChoiceAdapter {

    /**
     * The listener is passed through, so row and radio clicks also reach onMenuItemSelected with
     * the chosen entity.
     */
    public OneLineSingleChoiceAdapter(Context context, BaseListAdapter.ActionListener2 listener, EmptyRecyclerView recyclerView, List<Entity> items) {
        super(context, listener, recyclerView, R.layout.list_item_one_line, items);
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = createItemView();
        return new FirstLineViewHolder(itemView);
    }

    @Override
    public final void fillItem(BaseViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder here only builds FirstLineViewHolder.
        FirstLineViewHolder vh = (FirstLineViewHolder) holder;
        vh.firstLine.setText(getItemText(position));

    }

    protected abstract String getItemText(int position);
}
