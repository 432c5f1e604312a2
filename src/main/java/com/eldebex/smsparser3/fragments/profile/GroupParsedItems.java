/*
 * Builds one group-parsed event leaf per group of the given parser; each leaf carries the group
 * uuid, which onAction puts into a GROUP_PARSED operand.
 */
package com.eldebex.smsparser3.fragments.profile;

import com.eldebex.smsparser3.model.type.EditorAction;
import com.eldebex.smsparser3.model2.Group2;
import com.eldebex.smsparser3.model2.Parser2;
import com.eldebex.smsparser3.tree2.Leaf;

import java.util.ArrayList;

final class GroupParsedItems extends ArrayList<Leaf>
{
	final ProfileFragment2 fragment;
	final Parser2 parser;

	GroupParsedItems(ProfileFragment2 fragment, Parser2 parser)
	{
		this.fragment = fragment;
		this.parser = parser;
		// ProfileFragment2 builds this only when groups is non-null and non-empty.
		for (final Group2 group : parser.groups)
		{
			add(new Leaf(EditorAction.ADD_PROFILE_EVENT_GROUP_PARSED, group.caption, group.getUuid()));
		}
	}

}
