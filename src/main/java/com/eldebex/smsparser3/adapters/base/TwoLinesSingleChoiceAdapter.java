/*
 * Single-choice list whose rows show two text lines. It wraps list_item_two_lines in the radio row
 * with a TwoLineViewHolder and fills the lines from getPrimaryText and getSecondaryText for the
 * bound position.
 */
package com.eldebex.smsparser3.adapters.base;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.viewholders.BaseViewHolder;
import com.eldebex.smsparser3.viewholders.TwoLineViewHolder;
import com.eldebex.smsparser3.model2.Entity;
import com.eldebex.smsparser3.views.EmptyRecyclerView;

import java.util.List;

public abstract class TwoLinesSingleChoiceAdapter extends SingleChoiceAdapter {

    public TwoLinesSingleChoiceAdapter(Context context, EmptyRecyclerView recyclerView, List<Entity> items) {
        // A null listener is passed, so clicks only change the selection and call
        // selectionListener; onMenuItemSelected is never reached.
        super(context, null, recyclerView, R.layout.list_item_two_lines, items);
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = createItemView();
        return new TwoLineViewHolder(itemView);
    }

    @Override
    public final void fillItem(BaseViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder here only builds TwoLineViewHolder.
        TwoLineViewHolder vh = (TwoLineViewHolder) holder;
        vh.firstLine.setText(getPrimaryText(position));
        vh.secondLine.setText(getSecondaryText(position));

    }

    public abstract String getPrimaryText(int position);

    public abstract String getSecondaryText(int position);
}
