/*
 * Holds one menu leaf that adds an all-groups-parsed event for a single parser, shown under the
 * parser's caption and carrying the parser's uuid.
 */
package com.eldebex.smsparser3.fragments.profile;

import com.eldebex.smsparser3.model.type.EditorAction;
import com.eldebex.smsparser3.model2.Parser2;
import com.eldebex.smsparser3.tree2.Leaf;

import java.util.ArrayList;

final class AllGroupsParsedItems extends ArrayList<Leaf>
{
	final ProfileFragment2 fragment;
	final Parser2 parser;

	AllGroupsParsedItems(ProfileFragment2 fragment, Parser2 parser)
	{
		this.fragment = fragment;
		this.parser = parser;
		add(new Leaf(EditorAction.ADD_PROFILE_EVENT_ALL_GROUPS_PARSED, parser.caption, parser.getUuid()));
	}

}
