/*
 * Builds a two-column table of period rows for a parser's enabled variables and hands it to
 * FileStorage.exportCsv. If there are no rows, it shows a toast instead. The rows come from
 * Parser2.variables: they are filtered, sorted and turned into String arrays placed after a
 * localized header row. The exported file is named from the parser caption.
 */
package com.eldebex.smsparser3.util;

import android.content.Context;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.domain.App;
import com.eldebex.smsparser3.model2.Parser2;
import com.eldebex.smsparser3.model2.Period;
import com.eldebex.smsparser3.model2.Variable2;
import com.eldebex.smsparser3.sort.VariableOrderComparator;
import com.eldebex.smsparser3.sort.PeriodDateComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public final class DataExporter {
    /**
     * Used only to look up the two localized header strings.
     */
    public Context context;

    public DataExporter(Context context) {
        this.context = context;
    }

    /**
     * Writes a header row, then one row per period of each selected variable. Variables are
     * ordered by VariableOrderComparator. Periods are sorted on a copy, so the variable's own
     * list keeps its order.
     */
    public final void exportHistory(Parser2 parser2) {
        // Stays empty when parser2.variables is null, so the row-building block below is skipped
        // entirely.
        ArrayList filteredVariables = new ArrayList();
        ArrayList data = new ArrayList();
        data.add(new String[]{this.context.getString(R.string.export_period), this.context.getString(R.string.export_item_value)});

        if (parser2.variables != null) {
            Iterator iterator = parser2.variables.iterator();

            while (iterator.hasNext()) {
                Variable2 variable = (Variable2) iterator.next();
                // Disabled variables contribute no rows at all.
                if (variable.enabled) {
                    filteredVariables.add(variable);
                }
            }

            Collections.sort(filteredVariables, new VariableOrderComparator());
        }

        if (filteredVariables.size() > 0) {
            Iterator iterator = filteredVariables.iterator();

            while (iterator.hasNext()) {
                Variable2 variable = (Variable2) iterator.next();
                // A null value list is skipped; an empty list simply adds no rows.
                if (variable.values != null) {
                    ArrayList listCopy1 = new ArrayList();
                    listCopy1.addAll(variable.values);
                    Collections.sort(listCopy1, new PeriodDateComparator());

                    for (int i = 0; i < listCopy1.size(); ++i) {
                        Period period = (Period) listCopy1.get(i);
                        // Each row spans from this period's date to the previous period's date
                        String dateRange = String.format("%s - %s", new Object[]{DateUtils.getInstance().formatShortDate(period.startDate), i == 0 ? "" : DateUtils.getInstance().formatShortDate(((Period) listCopy1.get(i - 1)).startDate)});
                        // The period's name fills the value column.
                        data.add(new String[]{dateRange, period.name});
                    }
                }
            }
        }

        // The header row is always present, so a size above 1 means at least one period row was
        // added.
        if (data.size() > 1) {
            App.getFileStorage().exportCsv(parser2.caption, data);
        } else {
            ToastNotifier.getInstance().showResourceMessage(R.string.message_no_export_data);
        }
    }
}
