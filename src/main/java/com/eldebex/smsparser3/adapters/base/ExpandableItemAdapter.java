/*
 * Base for expandable-list adapters over entities. It holds the context, the entity list, a menu
 * callback and default resource ids, which are protected so subclasses can change them.
 * inflateItemView wraps a given item layout in the shared item_root row, just as the non-drag path
 * of BaseListAdapter.createItemView does.
 */
package com.eldebex.smsparser3.adapters.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.model2.Entity;

import java.util.List;

public abstract class ExpandableItemAdapter extends BaseExpandableListAdapter {

    protected int variableLayout;
    protected int periodLayout;
    protected Context context;
    protected MenuItemListener menuListener;
    protected List<Entity> items;
    protected int menuRes;
    protected int mode;

    public ExpandableItemAdapter(Context context, MenuItemListener menuItemlistener, List<Entity> items) {
        this.context = context;
        this.menuListener = menuItemlistener;
        // Defaults set at construction; subclasses may overwrite these fields before rows are
        // inflated.
        variableLayout = R.layout.list_item_variable_exp;
        periodLayout = R.layout.list_item_period;
        menuRes = R.menu.menu_variable_history_item;
        mode = 0;
        this.items = items;
    }

    public final int getItemCount() {
        return items.size();
    }

    /**
     * Inflating with main_content as parent but attachToRoot false gives the child that group's
     * layout params. addView at index 0 then places it first.
     */
    protected final View inflateItemView(int itemResId) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View itemView = inflater.inflate(R.layout.item_root, null);
        ViewGroup itemLayout = itemView.findViewById(R.id.main_content);
        View layout = inflater.inflate(itemResId, itemLayout, false);
        itemLayout.addView(layout, 0);
        return itemView;
    }

    /**
     * Receives the chosen menu item together with its entity, without a position.
     */
    public interface MenuItemListener {
        void onMenuItemSelected(MenuItem item, Entity entity);
    }
}
