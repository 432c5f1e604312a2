/*
 * Receives the text produced when ParserViewModel formats an entity. It hides the fragment's
 * progress indicator and shows the text in a MessageDialog.
 */
package com.eldebex.smsparser3.fragments.variable;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.dialogs.MessageDialog;
import com.eldebex.smsparser3.viewModels.ParserViewModel;

final class ErrorMessageListener implements ParserViewModel.TextListener {
    private final VariableEditorFragment fragment;

    ErrorMessageListener(final VariableEditorFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onText(final String text) {
        this.fragment.hideProgress();

        // A null or empty result is shown as the empty_value string, so the dialog never shows
        // blank text.
        MessageDialog.newInstance(((text == null) || (text.isEmpty())) ?
                this.fragment.getActivity().getResources().getString(R.string.empty_value) : text)
                    .showDialog(this.fragment.getActivity());
    }
}
