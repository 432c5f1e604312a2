/*
 * Lists statistics in a recycler view. Each row shows a caption, a type title from getMenuTitle,
 * and a flipper that shows either the value or a progress child. Two things choose the flipper
 * child: the global hide-values setting in Settings2 and the statistic's persisted flag.
 * BaseListAdapter receives the statistic item menu and the row layout.
 */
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
import com.eldebex.smsparser3.model2.Statistic2;
import com.eldebex.smsparser3.viewholders.BaseViewHolder;
import com.eldebex.smsparser3.viewholders.TypeValueViewHolder;
import com.eldebex.smsparser3.views.EmptyRecyclerView;

import java.util.List;

public final class StatisticListAdapter extends BaseListAdapter {

    public StatisticListAdapter(final Context context, final BaseFragment listener,
                                final EmptyRecyclerView recyclerView, final List<Entity> values) {
        super(context, listener, recyclerView, R.menu.menu_statistic_item, false,
                R.layout.list_item_statistic, values);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = createItemView();
        return new TypeValueViewHolder(itemView);
    }

    @Override
    public void fillItem(BaseViewHolder baseViewHolder, int position) {

        TypeValueViewHolder typeValueHolder = (TypeValueViewHolder) baseViewHolder;

        // Elements are cast to Statistic2, so a non-null element of another type throws
        // ClassCastException.
        Statistic2 statistic = (Statistic2) this.items.get(position);

        if (statistic != null) {
            typeValueHolder.caption.setText(statistic.caption);
            // The type title is set before the hide-values check, so it appears whether or not
            // values are hidden.
            typeValueHolder.type.setText(statistic.getMenuTitle(this.context));

            // With the global hide-values setting on, child 1 is displayed and binding stops here.
            // No value text is bound.
            if (Settings2.getInstance().isHideValues()) {
                // typeValueHolder.value is not set on this path, so it keeps any text from an
                // earlier bind of this holder.
                typeValueHolder.progress.setDisplayedChild(1);
                return;
            }
            // A statistic marked persisted (its value loaded) shows child 1 with its name, or
            // empty_value when the name is null or empty. Otherwise child 0 is shown and the
            // flipper is made visible.
            if (statistic.isPersisted()) {
                typeValueHolder.progress.setDisplayedChild(1);
                String s = statistic.name;
                typeValueHolder.value.setText(s == null || s.isEmpty()
                        ? this.context.getResources().getString(R.string.empty_value)
                        : s);
            } else {
                typeValueHolder.progress.setDisplayedChild(0);
                // Only this branch sets visibility. A flipper hidden elsewhere becomes visible
                // again only for a statistic that is not persisted.
                typeValueHolder.progress.setVisibility(View.VISIBLE);
            }
        }
    }

}
