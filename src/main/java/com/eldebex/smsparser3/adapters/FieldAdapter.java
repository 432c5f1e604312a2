/*
 * Supplies the two text lines for each row of a single-choice list of entities, with drawing and
 * selection left to TwoLinesSingleChoiceAdapter. The first line is the entity's caption. The
 * second depends on the entity's type: either a menu title built from the context, or the caption
 * of the parser the entity belongs to.
 */
package com.eldebex.smsparser3.adapters;

import android.content.Context;

import com.eldebex.smsparser3.adapters.base.TwoLinesSingleChoiceAdapter;
import com.eldebex.smsparser3.model2.Entity;
import com.eldebex.smsparser3.model2.Group2;
import com.eldebex.smsparser3.model2.Parser2;
import com.eldebex.smsparser3.model2.Row2;
import com.eldebex.smsparser3.model2.Statistic2;
import com.eldebex.smsparser3.model2.Task2;
import com.eldebex.smsparser3.model2.Variable2;
import com.eldebex.smsparser3.views.EmptyRecyclerView;

import java.util.List;

public final class FieldAdapter extends TwoLinesSingleChoiceAdapter {

    public FieldAdapter(Context context, EmptyRecyclerView listView, List<Entity> items) {
        super(context, listView, items);
    }

    @Override
    public String getPrimaryText(int position) {
        // Only Group2, Variable2, Task2, Row2 and Statistic2 carry a caption here; any other
        // entity type, or a null slot, falls through to the empty string.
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
            // Task2 and Statistic2 rows describe themselves through getMenuTitle. The three
            // parser-owned types below show their parser's caption instead, so their parser field
            // must not be null.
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
            // Other entity types fall back to toString for the second line.
            return entity.toString();
        }
        return "";
    }
}
