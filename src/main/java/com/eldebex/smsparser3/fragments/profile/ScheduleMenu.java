/*
 * Wraps the schedule leaves in one uncaptioned category for the schedule toolbar entry.
 */
package com.eldebex.smsparser3.fragments.profile;

import com.eldebex.smsparser3.tree2.Category;

import java.util.ArrayList;

final class ScheduleMenu extends ArrayList<Category>
{
	final ProfileFragment2 fragment;

	ScheduleMenu(ProfileFragment2 fragment)
	{
		this.fragment = fragment;
		add(new Category(new ScheduleItems(this)));
	}
}
