/*
 * Gives the period editor item lists by entity type, taken from the owning StatisticActivity:
 * parsers get all items, groups get numeric params and variables get numeric variables. Any other
 * type gets a new empty list.
 */
package com.eldebex.smsparser3.activities;

import com.eldebex.smsparser3.h.statistic.PeriodEditor;
import com.eldebex.smsparser3.model.type.EntityType;

import java.util.ArrayList;

final class StatisticGroupItems implements PeriodEditor.PeriodListener {

    private final StatisticActivity activity;

    StatisticGroupItems(StatisticActivity activity) {
        this.activity = activity;
    }

    public final ArrayList getParserItems(EntityType type) {
        switch (type) {
            case PARSER:
                return activity.getAllItems();
            case GROUP:
                return activity.getNumericParams();
            case VARIABLE:
                return activity.getNumericVariables();
            default:
                return new ArrayList();
        }
    }
}
