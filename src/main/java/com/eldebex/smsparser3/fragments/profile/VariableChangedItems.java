/*
 * Builds one variable-changed event leaf per variable of the given parser, each carrying the
 * variable uuid that onAction puts into a VARIABLE_VALUE_CHANGED operand.
 */
package com.eldebex.smsparser3.fragments.profile;

import com.eldebex.smsparser3.model.type.EditorAction;
import com.eldebex.smsparser3.model2.Parser2;
import com.eldebex.smsparser3.model2.Variable2;
import com.eldebex.smsparser3.tree2.Leaf;

import java.util.ArrayList;

final class VariableChangedItems  extends ArrayList<Leaf>
{
	final ProfileFragment2 fragment;
	final Parser2 parser;

	VariableChangedItems(ProfileFragment2 fragment, Parser2 parser)
	{
		this.fragment = fragment;
		this.parser = parser;
		// ProfileFragment2 builds this only when variables is non-null and non-empty.
		for (final Variable2 variable : parser.variables)
		{
			add(new Leaf(EditorAction.ADD_PROFILE_EVENT_VARIABLE_VALUE_CHANGED, variable.caption, variable.getUuid()));
		}
	}

}
