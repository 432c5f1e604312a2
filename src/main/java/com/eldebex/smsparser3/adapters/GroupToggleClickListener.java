/*
 * Click handler that expands or collapses one group of an expandable list by passing the expanded
 * flag, list and group position to VariableListAdapter.toggleGroup.
 */
package com.eldebex.smsparser3.adapters;

import android.view.View;
import android.view.ViewGroup;

final class GroupToggleClickListener implements View.OnClickListener {
    private final int groupPosition;
    private final ViewGroup group;
    /**
     * The state seen when the row was bound: a click collapses the group when this is true and
     * expands it when false.
     */
    private final boolean expanded;

    GroupToggleClickListener(final boolean expanded, final ViewGroup group,
                             final int groupPosition) {
        this.expanded = expanded;
        this.group = group;
        this.groupPosition = groupPosition;
    }

    @Override
    public final void onClick(View v) {
        VariableListAdapter.toggleGroup(expanded, group, groupPosition);
    }
}
