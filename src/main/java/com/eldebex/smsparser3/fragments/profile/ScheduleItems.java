/*
 * Lists the six schedule kinds as menu leaves in display order; onAction maps each one to the
 * matching ScriptToken and hands it to the callback with tab index 0.
 */
package com.eldebex.smsparser3.fragments.profile;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.model.type.EditorAction;
import com.eldebex.smsparser3.tree2.Leaf;

import java.util.ArrayList;

final class ScheduleItems extends ArrayList<Leaf>
{
	final ScheduleMenu menu;

	ScheduleItems(ScheduleMenu menu)
	{
		this.menu = menu;
		// Unlike the entity leaves, these are built from a string resource and carry no uuid.
		add(new Leaf(EditorAction.ADD_PROFILE_SCHEDULE_ONCE, R.string.menu_schedule_once));
		add(new Leaf(EditorAction.ADD_PROFILE_SCHEDULE_DAILY, R.string.menu_schedule_daily));
		add(new Leaf(EditorAction.ADD_PROFILE_SCHEDULE_WEEKLY, R.string.menu_schedule_weekly));
		add(new Leaf(EditorAction.ADD_PROFILE_SCHEDULE_MONTHLY, R.string.menu_schedule_monthly));
		add(new Leaf(EditorAction.ADD_PROFILE_SCHEDULE_YEARLY, R.string.menu_schedule_yearly));
		add(new Leaf(EditorAction.ADD_PROFILE_SCHEDULE_REPEATED, R.string.menu_schedule_repeated));
	}
}
