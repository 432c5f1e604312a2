/*
 * Builds one ADD_TASK leaf per task the fragment's callback loads, each carrying the task uuid
 * that onAction puts into a TASK operand.
 */
package com.eldebex.smsparser3.fragments.profile;

import com.eldebex.smsparser3.model.type.EditorAction;
import com.eldebex.smsparser3.model.type.EntityType;
import com.eldebex.smsparser3.model2.Entity;
import com.eldebex.smsparser3.model2.Task2;
import com.eldebex.smsparser3.tree2.Leaf;

import java.util.ArrayList;

final class TaskItems extends ArrayList<Leaf>
{
	final TaskMenu menu;

	TaskItems(TaskMenu menu)
	{
		this.menu = menu;
		// Reads callback through the menu's fragment, so the callback must already be set when
		// TaskMenu is built.
		for (final Entity entity : menu.fragment.callback.loadItems(EntityType.TASK))
		{
			final Task2 task = (Task2) entity;
			add(new Leaf(EditorAction.ADD_TASK, task.caption, task.getUuid()));
		}
	}

}
