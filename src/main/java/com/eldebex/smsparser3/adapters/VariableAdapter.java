/*
 * Binds variable entities to rows holding a caption, a value and an optional date, with a progress
 * state shown until the variable is persisted. The constructor passes the variable item menu and
 * layout to BaseListAdapter, and fillItem reads the hide-values setting on every bind.
 */
package com.eldebex.smsparser3.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.adapters.base.BaseListAdapter;
import com.eldebex.smsparser3.viewholders.BaseViewHolder;
import com.eldebex.smsparser3.viewholders.ValueDateViewHolder;
import com.eldebex.smsparser3.model2.Entity;
import com.eldebex.smsparser3.model2.Variable2;
import com.eldebex.smsparser3.domain.Settings2;
import com.eldebex.smsparser3.fragments.BaseFragment;
import com.eldebex.smsparser3.util.DateUtils;
import com.eldebex.smsparser3.views.EmptyRecyclerView;

import java.util.List;

public final class VariableAdapter extends BaseListAdapter {

    public VariableAdapter(Context context, BaseFragment fragment, EmptyRecyclerView listView,
                           List<Entity> items) {
        super(context, fragment, listView, R.menu.menu_variable_item, true, R.layout.list_item_variable, items);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = createItemView();
        return new ValueDateViewHolder(itemView);
    }

    @Override
    public void fillItem(BaseViewHolder baseViewHolder, int position) {
        final ValueDateViewHolder viewHolder = (ValueDateViewHolder) baseViewHolder;
        // Items are cast to Variable2, so the list must hold only variables or nulls.
        Variable2 item = (Variable2) items.get(position);
        if (item != null) {
            viewHolder.caption.setText(item.caption);

            // With values hidden, only the value child is switched in; the value and date views
            // are not bound.
            if (Settings2.getInstance().isHideValues()) {
                viewHolder.progress.setDisplayedChild(1);
            } else {
                if (item.isPersisted()) {

                    viewHolder.progress.setDisplayedChild(1);
                    // The shown value comes from the name field; null or empty becomes the
                    // empty_value string.
                    String value = item.name;

                    if (value == null || value.isEmpty()) {
                        value = context.getResources().getString(R.string.empty_value);
                    }

                    viewHolder.value.setText(value);

                    // A date is shown only for cumulative variables that have one. For example, a
                    // cumulative variable with a null date hides the date view; the else branch
                    // also hides it on recycled rows.
                    if (item.cumulative && item.date != null) {
                        viewHolder.date.setText(DateUtils.getInstance().formatShortDate(item.date));
                        viewHolder.date.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.date.setVisibility(View.GONE);
                    }
                } else {
                    // Before persistence, child 0 is shown and the value and date views are left
                    // as they were.
                    viewHolder.progress.setDisplayedChild(0);
                    viewHolder.progress.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
