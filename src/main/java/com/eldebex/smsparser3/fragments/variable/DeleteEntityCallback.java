/*
 * Handles the result of the reference lookup that GroupsFragment starts when a group is chosen for
 * deletion. It ends the fragment's progress indicator. It then either asks for confirmation and
 * removes the group from the fragment's parser, or shows the entities that still refer to the
 * group.
 */
package com.eldebex.smsparser3.fragments.variable;

import com.eldebex.smsparser3.async.RelatedItemsTask;
import com.eldebex.smsparser3.dialogs.ConfirmDialog;
import com.eldebex.smsparser3.dialogs.ReferencesDialog;
import com.eldebex.smsparser3.model2.Entity;
import com.eldebex.smsparser3.model2.Group2;
import com.eldebex.smsparser3.model2.Parser2;

import java.util.ArrayList;

final class DeleteEntityCallback implements RelatedItemsTask.RelatedItemsListener {
    private final GroupsFragment fragment;
    private final Group2 entity;

    DeleteEntityCallback(GroupsFragment groupsFragment, Group2 group) {
        fragment = groupsFragment;
        this.entity = group;
    }

    @Override
    public void onRelated(ArrayList<Entity> references) {
        final GroupsFragment groupsFragment = fragment;
        final Group2 group = entity;

        // The fragment showed progress before starting the lookup, so it is hidden here before
        // either branch runs.
        groupsFragment.hideProgress();
        // Only unreferenced groups may be deleted; otherwise the references are shown
        if (references.size() == 0) {
            ConfirmDialog dialog = ConfirmDialog.newInstance((String) null);
            dialog.listener = new ConfirmDialog.ConfirmListener() {
                @Override
                public void onConfirm() {
                    // The group is removed from the parser's own list. refreshList then rebuilds
                    // the adapter from that list so the row disappears. getEntity renumbers the
                    // remaining groups before the parser reaches onChanged.
                    groupsFragment.entity.groups.remove(group);
                    groupsFragment.refreshList();
                    if (groupsFragment.listener != null) {
                        groupsFragment.listener.onChanged((Parser2) groupsFragment.getEntity());
                    }
                }

                // Cancelling leaves the group and the list untouched.
                @Override
                public void onCancel() {
                }
            };
            dialog.showDialog(groupsFragment.getActivity());

        } else {
            ReferencesDialog.newInstance(group, references).showDialog(groupsFragment.getActivity());
        }
    }
}
