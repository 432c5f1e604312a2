/*
 * Ends the progress started by RowEditorFragment's menu_prepare action and shows the formatted
 * text in a message dialog. When the text is null or empty, the empty_value string is shown
 * instead.
 */
package com.eldebex.smsparser3.fragments.variable;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.dialogs.MessageDialog;
import com.eldebex.smsparser3.viewModels.ParserViewModel;

final class ParserResultCallback implements ParserViewModel.TextListener
{
    private final RowEditorFragment row;

    ParserResultCallback(RowEditorFragment row)
    {
        this.row = row;
    }

    @Override
    public void onText(String input)
    {
        row.hideProgress();
        if (input == null || input.isEmpty())
        {
            input = row.getActivity().getResources().getString(R.string.empty_value);
        }

        MessageDialog.newInstance(input).showDialog(row.getActivity());
    }
}
