/*
 * Handles a result list from TaskActionRunner by running the supplied callback first and then
 * showing the chosen string in a MessageDialog on the given activity. When the string is null or
 * empty, the dialog shows the empty_value resource text instead.
 */
package com.eldebex.smsparser3.util;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.dialogs.MessageDialog;

import java.util.ArrayList;

final class ResultDialogCallback implements TaskActionRunner.ResultCallback {
    private final TaskActionRunner owner;
    private final Runnable callback;
    private final android.support.v4.app.FragmentActivity fragment;

    ResultDialogCallback(TaskActionRunner owner, Runnable callback, android.support.v4.app.FragmentActivity fragment) {
        this.owner = owner;
        this.callback = callback;
        this.fragment = fragment;
    }

    @Override
    public final void onResult(ArrayList list) {
        TaskActionRunner owner = this.owner;
        Runnable callback = this.callback;
        android.support.v4.app.FragmentActivity fragment = this.fragment;
        // with two entries the result is the second one
        String s = (String) list.get(list.size() == 2 ? 1 : 0);
        callback.run();
        MessageDialog.newInstance(s == null || s.isEmpty() ? owner.context.getResources().getString(R.string.empty_value) : s).showDialog(fragment);
    }
}
