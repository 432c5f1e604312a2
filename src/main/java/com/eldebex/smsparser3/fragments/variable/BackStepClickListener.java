/*
 * Opens a popup anchored on the row editor's back-step text that offers back-step values, and
 * hands the chosen item to BackStepMenuListener.
 */
package com.eldebex.smsparser3.fragments.variable;

import android.support.v7.widget.PopupMenu;
import android.view.View;

final class BackStepClickListener implements View.OnClickListener
{
    private final RowEditorFragment row;

    BackStepClickListener(RowEditorFragment row)
    {
        this.row = row;
    }

    @Override
    public void onClick(View v)
    {
        PopupMenu popupMenu = new PopupMenu(row.getActivity(), row.backStepText);
        // The bound is inclusive, so the menu has 51 items, 0 through 50; each item's id is its
        // number and its title is that number as text.
        for (int i = 0; i <= 50; i++)
        {
            popupMenu.getMenu().add(0, i, 0, String.valueOf(i));
        }
        popupMenu.setOnMenuItemClickListener(new BackStepMenuListener(row));
        popupMenu.show();
    }
}
