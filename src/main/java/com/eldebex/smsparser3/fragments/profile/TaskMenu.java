/*
 * Wraps the loaded task leaves in one uncaptioned category for the task-selection toolbar entry.
 */
package com.eldebex.smsparser3.fragments.profile;

import com.eldebex.smsparser3.tree2.Category;

import java.util.ArrayList;

final class TaskMenu extends ArrayList<Category>
{
	final ProfileFragment2 fragment;

	TaskMenu(ProfileFragment2 fragment)
	{
		this.fragment = fragment;
		add(new Category(new TaskItems(this)));
	}
}
