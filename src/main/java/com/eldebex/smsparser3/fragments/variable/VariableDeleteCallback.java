/*
 * Finishes a variable deletion after ParserViewModel.checkItem reports which entities refer to the
 * variable. With no references, it asks for confirmation, then removes the variable from the
 * fragment's Parser2, rebuilds the list and reports the change. With references, it only shows
 * them in a ReferencesDialog and deletes nothing.
 */
package com.eldebex.smsparser3.fragments.variable;

import com.eldebex.smsparser3.async.RelatedItemsTask;
import com.eldebex.smsparser3.model2.Entity;
import com.eldebex.smsparser3.model2.Parser2;
import com.eldebex.smsparser3.model2.Variable2;
import com.eldebex.smsparser3.dialogs.ConfirmDialog;
import com.eldebex.smsparser3.dialogs.ReferencesDialog;

import java.util.ArrayList;

final class VariableDeleteCallback implements RelatedItemsTask.RelatedItemsListener {

    private final VariablesFragment fragment;
    private final Variable2 variable;

    VariableDeleteCallback(VariablesFragment fragment, Variable2 variable) {
        this.fragment = fragment;
        this.variable = variable;
    }

    @Override
    public final void onRelated(final ArrayList<Entity> related) {
        final VariablesFragment fragment = this.fragment;
        final Variable2 variable = this.variable;

        // Hides the progress that VariablesFragment showed before starting the check, on both
        // paths.
        fragment.hideProgress();

        // An empty related list is the only case in which deletion is offered.
        if (related.size() == 0) {
            ConfirmDialog dialog = ConfirmDialog.newInstance((String) null);
            dialog.listener = new ConfirmDialog.ConfirmListener() {
                @Override
                public void onConfirm() {
                    // The remove works on fragment.entity, and rebuildAdapter then reads the list
                    // from there again, so the adapter is rebuilt after the remove and not before
                    // it.
                    fragment.entity.variables.remove(variable);
                    fragment.rebuildAdapter();

                    if (fragment.listener != null) {
                        // getEntity renumbers the remaining variables from the new adapter order
                        // before the host sees the entity.
                        fragment.listener.onChanged((Parser2) fragment.getEntity());
                    }
                }

                @Override
                public void onCancel() {

                }
            };
            dialog.showDialog(fragment.getActivity());
        } else {
            ReferencesDialog dialog = ReferencesDialog.newInstance(variable, related);
            dialog.showDialog(fragment.getActivity());
        }
    }
}
