/*
 * Supplies the two text lines for each row of a multi-choice list of entities, leaving drawing and
 * checked state to TwoLinesMultiChoiceAdapter. The first line is the caption of the five known
 * entity types. The second is a menu title for tasks and statistics, or the owning parser's
 * caption for groups, variables and rows.
 */
package com.eldebex.smsparser3.adapters;

import android.content.Context;

import com.eldebex.smsparser3.adapters.base.TwoLinesMultiChoiceAdapter;
import com.eldebex.smsparser3.model2.Entity;
import com.eldebex.smsparser3.model2.Group2;
import com.eldebex.smsparser3.model2.Parser2;
import com.eldebex.smsparser3.model2.Row2;
import com.eldebex.smsparser3.model2.Statistic2;
import com.eldebex.smsparser3.model2.Task2;
import com.eldebex.smsparser3.model2.Variable2;
import com.eldebex.smsparser3.views.EmptyRecyclerView;

import java.util.List;

public final class MixedFieldAdapter extends TwoLinesMultiChoiceAdapter {

    public MixedFieldAdapter(Context context, EmptyRecyclerView listView, List<Entity> items) {
        super(context, listView, items);
    }

    @Override
    public String getPrimaryText(int position) {
        // Entities outside Group2, Variable2, Task2, Row2 and Statistic2, and null slots, get an
        // empty first line.
        Entity entity = items.get(position);
        if (entity != null) {
            if (entity instanceof Group2) {
                return ((Group2) entity).caption;
            }

            if (entity instanceof Variable2) {
                return ((Variable2) entity).caption;
            }

            if (entity instanceof Task2) {
                return ((Task2) entity).caption;
            }

            if (entity instanceof Row2) {
                return ((Row2) entity).caption;
            }

            if (entity instanceof Statistic2) {
                return ((Statistic2) entity).caption;
            }
        }
        return "";
    }

    @Override
    public String getSecondaryText(int position) {
        Entity entity = items.get(position);
        if (entity != null) {
            // getMenuTitle gives the second line for Task2 and Statistic2. Group2, Variable2 and
            // Row2 need a non-null parser, whose caption is shown.
            if (entity instanceof Task2) {
                return ((Task2)entity).getMenuTitle(context);
            }
            if (entity instanceof Statistic2) {
                return ((Statistic2)entity).getMenuTitle(context);
            }
            if (entity instanceof Group2) {
                Parser2 parent = ((Group2) entity).parser;
                return parent.caption;
            }
            if (entity instanceof Variable2) {
                Parser2 parent = ((Variable2) entity).parser;
                return parent.caption;
            }
            if (entity instanceof Row2) {
                Parser2 parent = ((Row2) entity).parser;
                return parent.caption;
            }
            // Any other non-null entity shows its toString as the second line.
            return entity.toString();
        }
        return "";
    }
}
