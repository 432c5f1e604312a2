/*
 * Copies the rendered text of a task to the clipboard once its background render finishes, then
 * runs the completion hook and shows a toast quoting the copied text.
 */
package com.eldebex.smsparser3.util;

import com.eldebex.smsparser3.R;

import java.util.ArrayList;

final class CopyToClipboardCallback implements TaskActionRunner.ResultCallback {
    private final TaskActionRunner taskExecutor;
    private final Runnable onDone;

    CopyToClipboardCallback(TaskActionRunner taskExecutor, Runnable onDone) {
        this.taskExecutor = taskExecutor;
        this.onDone = onDone;
    }

    /**
     * A two-entry result such as ["555", "hi"] copies "hi". A result of any other size copies its
     * first entry.
     */
    @Override
    public void onResult(ArrayList<String> res) {
        // for clipboard we want to take text only
        String buffer = res.get(res.size() == 2 ? 1 : 0);

        ClipboardUtils.copyToClipboard(taskExecutor.context, buffer);
        onDone.run();
        ToastNotifier.getInstance().showToast(taskExecutor.context.getResources().
                getString(R.string.message_copied_to_clipboard) + " '" + buffer + "'");
    }
}
