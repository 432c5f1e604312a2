/*
 * Gives the clipboard task fragment parser-source lists by entity type from TaskActivity. It maps
 * parsers, groups, variables and rows to their matching lists, and any other type gets a new empty
 * list.
 */
package com.eldebex.smsparser3.activities;

import com.eldebex.smsparser3.task.ClipboardTaskFragment;
import com.eldebex.smsparser3.model.type.EntityType;

import java.util.ArrayList;

final class TaskItemsProvider implements ClipboardTaskFragment.ParserSource {

    private final TaskActivity activity;

    TaskItemsProvider(TaskActivity activity) {
        this.activity = activity;
    }

    public final ArrayList getParserItems(EntityType type) {
        switch (type) {
            case PARSER:
                return activity.getAllItems();
            case GROUP:
                return activity.getGroupItems();
            case VARIABLE:
                return activity.getVariableItems();
            case ROW:
                return activity.getRowItems();
            default:
                return new ArrayList();
        }
    }
}
