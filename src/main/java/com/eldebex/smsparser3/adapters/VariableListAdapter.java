/*
 * Backs an ExpandableListView whose groups are Variable2 entries and whose children are the Period
 * values of each variable. getGroupView and getChildView build the rows and attach popup menus
 * whose choices reach menuListener. A tap on a group row's body expands or collapses it through
 * GroupToggleClickListener and toggleGroup. Child counts and children are read from the variable's
 * values list on every call, and group and child ids are positions.
 */
package com.eldebex.smsparser3.adapters;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.model2.Entity;
import com.eldebex.smsparser3.model2.Period;
import com.eldebex.smsparser3.model2.Variable2;
import com.eldebex.smsparser3.util.DateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class VariableListAdapter extends com.eldebex.smsparser3.adapters.base.ExpandableItemAdapter {

    public VariableListAdapter(Context context, MenuItemListener baseFragment, List<Entity> values) {
        super(context, baseFragment, values);
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView, final ViewGroup parent) {
        // Only a fresh row is inflated from variableLayout. A recycled convertView is filled again
        // below.
        if (convertView == null)
            convertView = inflateItemView(this.variableLayout);

        final Button button = (Button) convertView.findViewById(R.id.buttonItemMenu);
        // A menuRes of 0 means there is no group menu: the button is hidden if the layout has one.
        if (this.menuRes == 0) {
            if (button != null) button.setVisibility(View.GONE);
        } else {
            // A new PopupMenu is built on every bind and anchored to the button, so its click
            // listener carries the groupPosition of this bind.
            final PopupMenu popup = new PopupMenu(this.context, button);
            popup.inflate(this.menuRes);

            popup.setOnMenuItemClickListener(new MenuItemClickListener(this, groupPosition));

            button.setOnClickListener(new MenuButtonClickListener(popup));
        }

        Variable2 variable = (Variable2) this.getGroup(groupPosition);
        if (variable != null) {
            TextView captionVisor = (TextView) convertView.findViewById(R.id.textViewCaption);
            captionVisor.setText(variable.caption);

            TextView valueVisor = (TextView) convertView.findViewById(R.id.textViewValue);
            String s = variable.name;
            // The variable's name is shown as the value text, or empty_value when the name is null
            // or empty.
            valueVisor.setText(s == null || s.isEmpty()
                    ? this.context.getResources().getString(R.string.empty_value)
                    : s);

            TextView dateVisor = (TextView) convertView.findViewById(R.id.textViewDate);
            // Only cumulative variables show a date: the variable's own date, or the current date
            // when that is null.
            if (variable.cumulative) {
                dateVisor.setVisibility(View.VISIBLE);
                dateVisor.setText(DateUtils.getInstance().formatShortDate(variable.date != null
                                ? variable.date
                                : new Date())
                );
            } else {
                dateVisor.setVisibility(View.GONE);
            }
        }

        final ImageView groupIndicatorVisor = (ImageView) convertView.findViewById(R.id.imageViewGroupIndicator);
        // The icon follows isExpanded, using the close drawable for an open group and the open
        // drawable for a collapsed one.
        groupIndicatorVisor.setImageDrawable(isExpanded
                ? this.context.getResources().getDrawable(R.drawable.expander_close_holo_light)
                : this.context.getResources().getDrawable(R.drawable.expander_open_holo_light));

        // The expander icon is shown only for cumulative variables. Other variables keep it GONE
        // even when they have periods.
        if (!variable.cumulative) {
            groupIndicatorVisor.setVisibility(View.GONE);
        } else {
            groupIndicatorVisor.setVisibility(View.VISIBLE);
        }

        // Tapping the row body calls toggleGroup with the isExpanded value from this bind and with
        // parent, which toggleGroup casts to ExpandableListView.
        convertView.findViewById(R.id.main_content).setOnClickListener(
                new GroupToggleClickListener(isExpanded, parent, groupPosition));

        return convertView;
    }

    /**
     * Collapses the group if it was expanded and expands it otherwise. parent must be an
     * ExpandableListView, or the cast throws ClassCastException.
     */
    static final void toggleGroup(boolean isExpanded, ViewGroup parent, int groupPosition) {
        if (isExpanded)
            ((ExpandableListView) parent).collapseGroup(groupPosition);
        else
            ((ExpandableListView) parent).expandGroup(groupPosition);
    }

    /**
     * Shows a group row's popup, as requested by MenuButtonClickListener.
     */
    static final void showPopupMenu(PopupMenu popup) {
        popup.show();
    }

    /**
     * Shows a child row's popup, as requested by MenuShowClickListener.
     */
    static final void showPopupMenuFromButton(PopupMenu popup) {
        popup.show();
    }

    /**
     * Hands the chosen item and the group's variable to menuListener. Always returns true, so the
     * popup treats the click as handled.
     */
    final boolean handleGroupMenuItem(final int groupPosition, final MenuItem item) {

        Bundle selectorArgs = new Bundle();
        selectorArgs.putInt("com.eldebex.smsparser3.extra.POSITION_GROUP", groupPosition);

        String id = this.items.get(groupPosition).getUuid();
        selectorArgs.putString("com.eldebex.smsparser3.extra.ENTITY_ID", id);

        if (this.menuListener != null) {
            // getGroup returns the same element of items whose uuid was read above, and it is
            // passed to menuListener as an Entity.
            this.menuListener.onMenuItemSelected(item, (Entity) this.getGroup(groupPosition));
        }
        return true;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, final boolean isLastChild, View convertView, final ViewGroup parent) {
        if (convertView == null) {
            // A fresh child row gets 30 pixels of left padding so it sits under its group. A
            // recycled row keeps the padding it got when it was inflated.
            convertView = inflateItemView(this.periodLayout);
            convertView.setPadding(30, 0, 0, 0);
        }

        Button button = (Button) convertView.findViewById(R.id.buttonItemMenu);
        // mode serves as the child menu resource, and 0 means there is no child menu.
        if (this.mode == 0) {
            if (button != null) button.setVisibility(View.GONE);
        } else {
            final PopupMenu popup = new PopupMenu(this.context, button);
            popup.inflate(this.mode);

            // The inline listener captures both positions and passes menuListener the Period at
            // this child position. It always returns true, so the popup treats the click as
            // handled.
            popup.setOnMenuItemClickListener(item -> {
                Bundle selectorArgs = new Bundle();
                selectorArgs.putInt("com.eldebex.smsparser3.extra.POSITION_GROUP", groupPosition);
                selectorArgs.putInt("com.eldebex.smsparser3.extra.POSITION_CHILD", childPosition);

                String id = items.get(groupPosition).getUuid();
                selectorArgs.putString("com.eldebex.smsparser3.extra.ENTITY_ID", id);

                if (menuListener != null) {
                    menuListener.onMenuItemSelected(item, (Entity) getChild(groupPosition, childPosition));
                }
                return true;
            });

            button.setOnClickListener(new MenuShowClickListener(popup));
        }

        Period p = (Period) getChild(groupPosition, childPosition);
        if (p != null) {
            TextView startVisor = (TextView) convertView.findViewById(R.id.textViewFrom);
            TextView endVisor = (TextView) convertView.findViewById(R.id.textViewTo);

            startVisor.setText(DateUtils.getInstance().formatShortDate(p.startDate));

            // A child's end date is the start date of the child before it. For example, with start
            // dates S0, S1 and S2 at positions 0, 1 and 2, row 1 shows S1 to S0 and row 2 shows S2
            // to S1. Row 0 has no earlier child, so its end text is empty.
            Period q = childPosition == 0 ? null : (Period) this.getChild(groupPosition, childPosition - 1);

            if (q != null) {
                endVisor.setText(DateUtils.getInstance().formatShortDate(q.startDate));
            } else {
                endVisor.setText("");
            }

            ((TextView) convertView.findViewById(R.id.textViewValue)).setText(p.name);
        }

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // The variable's values are copied into a new list only to be counted, and a null values
        // list counts as 0 children.
        List<Period> periods = new ArrayList<Period>();
        Variable2 l = (Variable2) this.items.get(groupPosition);
        if (l.values != null) {
            periods.addAll(l.values);
        }

        return periods.size();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        List<Period> periods = new ArrayList<Period>();
        Variable2 l = (Variable2) this.items.get(groupPosition);
        if (l.values != null) {
            periods.addAll(l.values);
        }

        // A child position at or past the end returns null instead of throwing, and getChildView
        // then skips binding for it.
        if (periods.size() > childPosition)
            return periods.get(childPosition);
        else
            return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are just child positions, so children of different groups share ids 0, 1, 2
        // and so on.
        return childPosition;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.items.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this.items.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Group ids are group positions, so an id names a place in items, not a particular
        // variable.
        return groupPosition;
    }

}
