/*
 * Shows the phone and message text rendered from a task in a message dialog on the given activity,
 * after running the completion hook.
 */
package com.eldebex.smsparser3.util;

import android.support.v4.app.FragmentActivity;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.dialogs.MessageDialog;

import java.util.ArrayList;

final class ShowSmsDialogCallback implements TaskActionRunner.ResultCallback {
    private final TaskActionRunner taskExecutor;
    private final Runnable onDone;
    private final FragmentActivity activity;

    ShowSmsDialogCallback(TaskActionRunner taskExecutor, Runnable onDone, FragmentActivity activity) {
        this.taskExecutor = taskExecutor;
        this.onDone = onDone;
        this.activity = activity;
    }

    /**
     * res must hold the phone at index 0 and the text at index 1. The dialog gets two
     * CRLF-separated lines: the title_phone string, a colon and "555", then the title_message
     * string, a colon and "hi".
     */
    @Override
    public void onResult(ArrayList<String> res) {
        onDone.run();

        MessageDialog.newInstance(String.format("%s: %s\r\n%s: %s",
                taskExecutor.context.getResources().getString(R.string.title_phone),
                res.get(0),
                taskExecutor.context.getResources().getString(R.string.title_message),
                res.get(1))).showDialog(activity);
    }
}
