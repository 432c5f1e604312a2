/*
 * Lists Backup entries for single choice, showing each backup's caption on the first line and its
 * creation time, formatted as a full date and time, on the second. Both getters cast the item to
 * Backup, so every entry must be a non-null Backup.
 */
package com.eldebex.smsparser3.adapters;

import android.content.Context;

import com.eldebex.smsparser3.adapters.base.TwoLinesSingleChoiceAdapter;
import com.eldebex.smsparser3.backup.Backup;
import com.eldebex.smsparser3.model2.Entity;
import com.eldebex.smsparser3.util.DateUtils;
import com.eldebex.smsparser3.views.EmptyRecyclerView;

import java.util.List;

public final class ValueAdapter extends TwoLinesSingleChoiceAdapter {

    public ValueAdapter(Context context, EmptyRecyclerView listView, List<Entity> items) {
        super(context, listView, items);
    }

    @Override
    public String getPrimaryText(int position) {
        Backup item = (Backup) items.get(position);
        return item.caption;
    }

    @Override
    public String getSecondaryText(int position) {
        Backup item = (Backup) items.get(position);
        return DateUtils.getInstance().formatFullDateTime(item.created);
    }
}
