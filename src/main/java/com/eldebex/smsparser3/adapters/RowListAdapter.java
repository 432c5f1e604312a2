package com.eldebex.smsparser3.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.adapters.base.BaseListAdapter;
import com.eldebex.smsparser3.domain.Settings2;
import com.eldebex.smsparser3.fragments.BaseFragment;
import com.eldebex.smsparser3.model2.Entity;
import com.eldebex.smsparser3.model2.Row2;
import com.eldebex.smsparser3.viewholders.BaseViewHolder;
import com.eldebex.smsparser3.viewholders.ValueProgressViewHolder;
import com.eldebex.smsparser3.views.EmptyRecyclerView;

import java.util.List;

/**
 * Row list on list_item_row rows with the row item menu. It is the only adapter here that passes
 * true for the base constructor flag.
 */
public final class RowListAdapter extends BaseListAdapter {

    public RowListAdapter(Context context, BaseFragment listener,
                          EmptyRecyclerView recyclerView, List<Entity> values) {
        super(context, listener, recyclerView, R.menu.menu_row_item, true,
                R.layout.list_item_row, values);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = createItemView();
        return new ValueProgressViewHolder(itemView);
    }

    @Override
    public void fillItem(BaseViewHolder baseViewHolder, int position) {

        ValueProgressViewHolder progressHolder = (ValueProgressViewHolder) baseViewHolder;

        Row2 row = (Row2) this.items.get(position);

        if (row != null) {
            progressHolder.caption.setText(row.caption);

            // With the global hide-values setting on, child 1 is displayed and binding stops. No
            // value text is bound.
            if (Settings2.getInstance().isHideValues()) {
                progressHolder.progress.setDisplayedChild(1);
                return;
            }

            // A row marked persisted (its value loaded) shows child 1 with its label, or
            // empty_value when the label is null or empty. Otherwise child 0 is shown and the
            // flipper is explicitly made visible.
            if (row.isPersisted()) {
                progressHolder.progress.setDisplayedChild(1);
                String s = row.label;
                progressHolder.value.setText(s == null || s.isEmpty()
                        ? this.context.getResources().getString(R.string.empty_value)
                        : s);
            } else {
                progressHolder.progress.setDisplayedChild(0);
                progressHolder.progress.setVisibility(View.VISIBLE);
            }
        }
    }

}
