/*
 * Handles the result of a delete request on the Parsers list. Given the entities related to the
 * parser, it asks for confirmation and deletes when there are none, or lists them in a references
 * dialog without deleting. Progress is hidden when the result arrives, shown again only while a
 * confirmed delete runs, and the list is reloaded afterwards.
 */
package com.eldebex.smsparser3.lists;

import android.support.annotation.NonNull;

import com.eldebex.smsparser3.async.RelatedItemsTask;
import com.eldebex.smsparser3.model2.Entity;
import com.eldebex.smsparser3.model2.Parser2;
import com.eldebex.smsparser3.dialogs.ConfirmDialog;
import com.eldebex.smsparser3.dialogs.ReferencesDialog;
import com.eldebex.smsparser3.viewModels.MainViewModel;

import java.util.ArrayList;

final class DeleteParserListener implements RelatedItemsTask.RelatedItemsListener {

    /**
     * The screen that started the request; its progress indicator and list are driven from here.
     */
    @NonNull
    private final ParsersFragment fragment;
    /**
     * The parser to delete, kept here because onRelated receives only the related items.
     */
    @NonNull
    private final Parser2 parser;

    DeleteParserListener(@NonNull final ParsersFragment fragment,
            @NonNull final Parser2 parser) {
        this.fragment = fragment;
        this.parser = parser;
    }

    @Override
    public final void onRelated(@NonNull final ArrayList<Entity> items) {
        // Clears the indicator that ParsersFragment showed before calling checkItem, before any
        // dialog appears.
        fragment.hideProgress();

        // An empty list means nothing else refers to this parser, so deletion is offered.
        if (items.size() == 0) {
            final ConfirmDialog confirmDialog = ConfirmDialog.newInstance(null);
            confirmDialog.listener = new ConfirmDialog.ConfirmListener() {
                @Override
                public void onConfirm() {
                    fragment.showProgress();
                    // The completion callback hides progress and reloads, so the removed row
                    // disappears from the list.
                    MainViewModel.deleteItem(parser, () -> {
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
            // When related items exist, no deletion is attempted; the dialog shows the parser
            // together with what refers to it.
            final ReferencesDialog dialog = ReferencesDialog.newInstance(parser, items);
            dialog.showDialog(fragment.getActivity());
        }
    }
}
