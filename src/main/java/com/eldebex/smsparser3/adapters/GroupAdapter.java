/*
 * Binds group entities to rows that show a caption and, depending on settings and on whether the
 * group is persisted, either a value text or a progress state. The constructor passes the group
 * item menu, the item layout and a true flag to BaseListAdapter. onCreateViewHolder wraps the view
 * from createItemView in a CaptionValueProgressViewHolder, which fillItem then casts back.
 */
package com.eldebex.smsparser3.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.adapters.base.BaseListAdapter;
import com.eldebex.smsparser3.viewholders.BaseViewHolder;
import com.eldebex.smsparser3.viewholders.CaptionValueProgressViewHolder;
import com.eldebex.smsparser3.model2.Entity;
import com.eldebex.smsparser3.model2.Group2;
import com.eldebex.smsparser3.domain.Settings2;
import com.eldebex.smsparser3.fragments.BaseFragment;
import com.eldebex.smsparser3.views.EmptyRecyclerView;

import java.util.List;

public final class GroupAdapter extends BaseListAdapter {

    public GroupAdapter(Context context, BaseFragment fragment, EmptyRecyclerView listView,
                        List<Entity> items) {
        super(context, fragment, listView, R.menu.menu_group_item, true, R.layout.list_item_group, items);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = createItemView();
        return new CaptionValueProgressViewHolder(itemView);
    }

    @Override
    public void fillItem(BaseViewHolder viewHolder, int position) {
        final CaptionValueProgressViewHolder holder = (CaptionValueProgressViewHolder) viewHolder;

        // The cast assumes every item in this adapter is a Group2 or null.
        Group2 item = (Group2) items.get(position);

        if (item != null) {
            holder.caption.setText(item.caption);

            // With values hidden, only the value child is switched in; no value text is bound.
            if (Settings2.getInstance().isHideValues()) {
                holder.progress.setDisplayedChild(1);
            } else {
                // An unpersisted group shows child 0 and is made visible; once persisted, child 1
                // holds the value taken from serverId.
                if (item.isPersisted()) {
                    holder.progress.setDisplayedChild(1);
                    String value = item.serverId;

                    // A null or empty serverId is shown as the empty_value string rather than a
                    // blank field.
                    if (value == null || value.isEmpty()) {
                        value = context.getResources().getString(R.string.empty_value);
                    }

                    holder.value.setText(value);
                } else {
                    holder.progress.setDisplayedChild(0);
                    holder.progress.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
