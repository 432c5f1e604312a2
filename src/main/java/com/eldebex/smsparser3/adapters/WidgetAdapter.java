/*
 * Shows widget entities in a list, each row holding either the widget's inflated RemoteViews or a
 * progress state, and reports a tap on a row to the adapter's listener. fillItem attaches a new
 * WidgetClickListener on each bind, which calls notifyItemAction with the position and widget
 * captured at that time.
 */
package com.eldebex.smsparser3.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.adapters.base.BaseListAdapter;
import com.eldebex.smsparser3.viewholders.BaseViewHolder;
import com.eldebex.smsparser3.viewholders.WidgetViewHolder;
import com.eldebex.smsparser3.model2.Entity;
import com.eldebex.smsparser3.model2.Widget;
import com.eldebex.smsparser3.fragments.BaseFragment;
import com.eldebex.smsparser3.views.EmptyRecyclerView;

import java.util.List;

public final class WidgetAdapter extends BaseListAdapter {

    private LayoutInflater inflater;

    public WidgetAdapter(Context context, BaseFragment fragment, EmptyRecyclerView listView,
                         List<Entity> items) {
        super(context, fragment, listView, 0, false, R.layout.list_item_widget, items);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The item layout is inflated against the RecyclerView parent without attaching, so it
        // gets that parent's layout params.
        View itemView = inflater.inflate(itemLayoutRes, parent, false);
        return new WidgetViewHolder(itemView);
    }

    void notifyItemAction(int position, Widget item) {
        if (listener != null) {
            // The listener is called with null in the third argument and the widget as the item;
            // without a listener the tap is ignored.
            listener.onMenuItemSelected(this, position, null, item);
        }
    }

    @Override
    public void fillItem(BaseViewHolder baseViewHolder, int position) {
        final WidgetViewHolder viewHolder = (WidgetViewHolder) baseViewHolder;
        final Widget item = (Widget) items.get(position);

        // Old widget content is removed first because the holder may be reused for another widget.
        viewHolder.widgetContent.removeAllViews();

        if (item.remoteViews != null) {
            viewHolder.progress.setDisplayedChild(1);
            // RemoteViews.apply inflates a new view from the application context on each bind.
            View newWidgetView = item.remoteViews.apply(context.getApplicationContext(),
                    viewHolder.widgetContent);
            viewHolder.widgetContent.addView(newWidgetView);
        } else {
            viewHolder.progress.setDisplayedChild(0);
            viewHolder.progress.setVisibility(View.VISIBLE);
        }

        viewHolder.mainContent.setOnClickListener(new WidgetClickListener(this, position, item));
    }
}
