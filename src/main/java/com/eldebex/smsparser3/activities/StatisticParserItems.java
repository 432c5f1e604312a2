/*
 * Gives the last-days editor operand lists by entity type from StatisticActivity, using the same
 * mapping as the period editor: all items for parsers, numeric params for groups, numeric
 * variables for variables, and a new empty list for anything else.
 */
package com.eldebex.smsparser3.activities;

import com.eldebex.smsparser3.h.statistic.LastDaysEditor;
import com.eldebex.smsparser3.model.type.EntityType;

import java.util.ArrayList;

final class StatisticParserItems implements LastDaysEditor.LastDaysListener {

    private final StatisticActivity activity;

    StatisticParserItems(StatisticActivity activity) {
        this.activity = activity;
    }

    public final ArrayList getOperands(EntityType entityType) {
        switch (entityType) {
            case PARSER:
                return activity.getAllItems();
            case GROUP:
                return activity.getNumericParams();
            case VARIABLE:
                return this.activity.getNumericVariables();
            default:
                return new ArrayList();
        }
    }
}
