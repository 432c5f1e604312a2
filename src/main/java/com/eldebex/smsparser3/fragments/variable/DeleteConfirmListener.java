/*
 * Removes a row from the list fragment's parser once the user confirms, rebuilds the list and
 * reports the changed parser to the host; cancelling does nothing.
 */
package com.eldebex.smsparser3.fragments.variable;

import com.eldebex.smsparser3.dialogs.ConfirmDialog;
import com.eldebex.smsparser3.model2.Parser2;
import com.eldebex.smsparser3.model2.Row2;

final class DeleteConfirmListener implements ConfirmDialog.ConfirmListener
{
    final Row2 row;
    final EntityListFragment fragment;

    DeleteConfirmListener(EntityListFragment fragment, Row2 row)
    {
        this.fragment = fragment;
        this.row = row;
    }

    @Override
    public void onConfirm()
    {
        fragment.entity.rows.remove(row);
        // The list is rebuilt from the parser's rows, so the removed row disappears from the
        // adapter before getEntity renumbers what is left, as 1, 2 and so on.
        fragment.setupList();

        if (fragment.listener != null)
        {
            fragment.listener.onChanged((Parser2) fragment.getEntity());
        }
    }

    @Override
    public void onCancel()
    {
    }
}
