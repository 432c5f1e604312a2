/*
 * Lists the four condition leaves offered on the task tab; picking one reaches
 * ProfileFragment2.onAction with the matching editor action.
 */
package com.eldebex.smsparser3.fragments.profile;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.model.type.EditorAction;
import com.eldebex.smsparser3.tree2.Leaf;

import java.util.ArrayList;

final class ConditionItems extends ArrayList<Leaf>
{
	final ConditionMenu menu;

	ConditionItems(ConditionMenu menu)
	{
		this.menu = menu;
		// The order of these adds is the order shown in the menu.
		add(new Leaf(EditorAction.IF, R.string.menu_if));
		add(new Leaf(EditorAction.ELSE, R.string.menu_else));
		add(new Leaf(EditorAction.IF_ELSE_IF, R.string.menu_else_if));
		add(new Leaf(EditorAction.IF_END, R.string.menu_if_end));
	}

}
