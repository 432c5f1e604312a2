/*
 * Wraps the condition leaves in one uncaptioned category for the conditions toolbar entry.
 */
package com.eldebex.smsparser3.fragments.profile;

import com.eldebex.smsparser3.tree2.Category;

import java.util.ArrayList;

final class ConditionMenu extends ArrayList<Category>
{
	final ProfileFragment2 fragment;

	ConditionMenu(ProfileFragment2 fragment)
	{
		this.fragment = fragment;
		add(new Category(new ConditionItems(this)));
	}
}
