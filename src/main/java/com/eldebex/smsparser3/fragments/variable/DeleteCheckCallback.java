/*
 * Receives the result of the reference check that runs before a row is deleted. With no related
 * items it asks for confirmation, and DeleteConfirmListener does the removal. Otherwise it opens
 * ReferencesDialog with the row and the items that refer to it, and nothing is removed on that
 * path.
 */
package com.eldebex.smsparser3.fragments.variable;

import com.eldebex.smsparser3.async.RelatedItemsTask;
import com.eldebex.smsparser3.dialogs.ConfirmDialog;
import com.eldebex.smsparser3.dialogs.ReferencesDialog;
import com.eldebex.smsparser3.model2.Entity;
import com.eldebex.smsparser3.model2.Row2;

import java.util.ArrayList;

final class DeleteCheckCallback implements RelatedItemsTask.RelatedItemsListener
{
    private final Row2 entity;
    private final EntityListFragment fragment;

    DeleteCheckCallback(EntityListFragment fragment, Row2 entity)
    {
        this.fragment = fragment;
        this.entity = entity;
    }

    @Override
    public void onRelated(ArrayList<Entity> list)
    {
        EntityListFragment fr = this.fragment;
        Row2 e = this.entity;
        // Ends the progress that was started before the reference check.
        fr.hideProgress();
        // An empty list means no other item refers to the row; the list must not be null here.
        if (list.size() == 0)
        {
            // A null message is passed, so the dialog's text is whatever ConfirmDialog chooses for
            // that case.
            ConfirmDialog dialog = ConfirmDialog.newInstance((String) null);
            dialog.listener = new DeleteConfirmListener(fr, e);
            dialog.showDialog(fr.getActivity());
        }
        else
        {
            ReferencesDialog.newInstance(e, list).showDialog(fr.getActivity());
        }
    }
}
