package com.eldebex.smsparser3.adapters;

import android.view.MenuItem;
import android.widget.PopupMenu;

/**
 * Routes any group popup choice to handleGroupMenuItem for the position captured at bind time,
 * with the chosen item.
 */
final class MenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
    private final VariableListAdapter adapter;
    private final int groupPosition;

    MenuItemClickListener(final VariableListAdapter adapter, final int groupPosition) {
        this.adapter = adapter;
        this.groupPosition = groupPosition;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        return adapter.handleGroupMenuItem(groupPosition, item);
    }
}
