/*
 * Handles the result of a delete request on the Profiles list. If no entities relate to the
 * profile, a confirmation dialog guards the delete, followed by a reload. Otherwise a references
 * dialog lists the related entities and nothing is deleted. The progress shown by the fragment is
 * hidden first and shown again only during the confirmed delete.
 */
package com.eldebex.smsparser3.lists;

import android.support.annotation.NonNull;

import com.eldebex.smsparser3.async.RelatedItemsTask;
import com.eldebex.smsparser3.model2.Entity;
import com.eldebex.smsparser3.model2.Profile;
import com.eldebex.smsparser3.dialogs.ConfirmDialog;
import com.eldebex.smsparser3.dialogs.ReferencesDialog;
import com.eldebex.smsparser3.viewModels.MainViewModel;

import java.util.ArrayList;

final class DeleteProfileListener implements RelatedItemsTask.RelatedItemsListener {

    /**
     * The screen that started the request; its progress and reload are controlled from here.
     */
    @NonNull
    private final ProfilesFragment fragment;
    /**
     * The profile to delete, captured when the menu item was chosen because onRelated carries only
     * the related entities.
     */
    @NonNull
    private final Profile profile;

    DeleteProfileListener(@NonNull final ProfilesFragment fragment,
            @NonNull final Profile profile) {
        this.fragment = fragment;
        this.profile = profile;
    }

    @Override
    public final void onRelated(@NonNull final ArrayList<Entity> items) {
        // Ends the progress that ProfilesFragment started before checkItem, so neither dialog
        // opens over a spinner.
        fragment.hideProgress();

        // Deletion is offered only when no entities relate to this profile.
        if (items.size() == 0) {
            final ConfirmDialog confirmDialog = ConfirmDialog.newInstance(null);
            confirmDialog.listener = new ConfirmDialog.ConfirmListener() {
                @Override
                public void onConfirm() {
                    fragment.showProgress();
                    // After the delete finishes, the callback hides progress and calls loadData so
                    // the list no longer shows the profile.
                    MainViewModel.deleteItem(profile, () -> {
                        fragment.hideProgress();
                        fragment.loadData();
                    });
                }

                @Override
                public void onCancel() {
                    // nothing to do
                }
            };
            confirmDialog.showDialog(fragment.getActivity());
        }
        else {
            // Related entities exist, so the profile is kept and the dialog lists what still
            // refers to it.
            final ReferencesDialog dialog = ReferencesDialog.newInstance(profile, items);
            dialog.showDialog(fragment.getActivity());
        }
    }
}
