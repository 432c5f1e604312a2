/*
 * Lists tasks in a recycler view, each showing the task's caption and a type title from
 * getMenuTitle. BaseListAdapter receives the task item menu and the row layout and supplies row
 * views through createItemView. This class only builds CaptionTypeViewHolder instances and fills
 * them by position.
 */
package com.eldebex.smsparser3.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.adapters.base.BaseListAdapter;
import com.eldebex.smsparser3.fragments.BaseFragment;
import com.eldebex.smsparser3.model2.Entity;
import com.eldebex.smsparser3.model2.Task2;
import com.eldebex.smsparser3.viewholders.BaseViewHolder;
import com.eldebex.smsparser3.viewholders.CaptionTypeViewHolder;
import com.eldebex.smsparser3.views.EmptyRecyclerView;

import java.util.List;

public final class TaskListAdapter extends BaseListAdapter {
    public TaskListAdapter(Context context, BaseFragment listener,
                           EmptyRecyclerView recyclerView, List<Entity> values) {
        super(context, listener, recyclerView, R.menu.menu_task_item, false,
                R.layout.list_item_task, values);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = createItemView();
        return new CaptionTypeViewHolder(itemView);
    }

    @Override
    public void fillItem(BaseViewHolder baseViewHolder, int position) {

        CaptionTypeViewHolder captionTypeHolder = (CaptionTypeViewHolder) baseViewHolder;

        Task2 task = (Task2) this.items.get(position);

        if (task != null) {
            captionTypeHolder.caption.setText(task.caption);
            // The type label is worked out by the task itself through getMenuTitle with the
            // adapter's context. A null task leaves both texts as they were.
            captionTypeHolder.type.setText(task.getMenuTitle(this.context));
        }
    }
}
