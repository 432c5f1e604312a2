/*
 * Lists one menu leaf per variable of a parser, each carrying SELECT_VARIABLE, the variable's
 * caption and its UUID, for the variable category built in LastDaysEditor.onCreateView.
 */
package com.eldebex.smsparser3.h.statistic;

import com.eldebex.smsparser3.model2.Parser2;
import com.eldebex.smsparser3.model2.Variable2;
import com.eldebex.smsparser3.model.type.EditorAction;
import com.eldebex.smsparser3.tree2.Leaf;

import java.util.ArrayList;

final class VariableItemList extends ArrayList<Leaf> {
    final LastDaysEditor outer;
    final Parser2 parser;

    VariableItemList(final LastDaysEditor outer, final Parser2 parser) {
        this.outer = outer;
        this.parser = parser;

        for (Variable2 variable : parser.variables) {
            add(new Leaf(EditorAction.SELECT_VARIABLE, variable.caption, variable.getUuid()));
        }
    }


}
