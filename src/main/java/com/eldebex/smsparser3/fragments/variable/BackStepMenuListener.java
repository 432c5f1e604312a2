/*
 * Writes the chosen popup item's title, a number from 0 to 50, into the row editor's back-step
 * text, where getEntity later parses it as an integer.
 */
package com.eldebex.smsparser3.fragments.variable;

import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;

final class BackStepMenuListener implements PopupMenu.OnMenuItemClickListener
{
    private final RowEditorFragment fragment;

    BackStepMenuListener(RowEditorFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item)
    {
        fragment.backStepText.setText(item.getTitle());
        return true;
    }
}
