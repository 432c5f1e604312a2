/*
 * Lists one menu leaf per group of a parser, each carrying SELECT_GROUP, the group's caption and
 * its UUID; LastDaysEditor wraps the list in a category for the group menu.
 */
package com.eldebex.smsparser3.h.statistic;

import com.eldebex.smsparser3.model2.Group2;
import com.eldebex.smsparser3.model2.Parser2;
import com.eldebex.smsparser3.model.type.EditorAction;
import com.eldebex.smsparser3.tree2.Leaf;

import java.util.ArrayList;

final class GroupItemList extends ArrayList<Leaf> {
    final LastDaysEditor outer;
    final Parser2 parser;

    GroupItemList(final LastDaysEditor outer, final Parser2 parser) {
        this.outer = outer;
        this.parser = parser;

        for (Group2 group : parser.groups) {
            add(new Leaf(EditorAction.SELECT_GROUP, group.caption, group.getUuid()));
        }
    }


}
