/*
 * Finishes an SMS re-parse once DeleteSmsTask reports its count: clears cached text, queues a
 * widget refresh and an entity notification on the service, runs the completion hook, then toasts
 * the count.
 */
package com.eldebex.smsparser3.util;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.model2.Parameter;
import com.eldebex.smsparser3.services.BackgroundService;

final class ParseSmsDoneCallback implements TaskActionRunner.IntResultCallback {
    private final TaskActionRunner taskExecutor;
    private final Parameter entity;
    private final Runnable onDone;

    ParseSmsDoneCallback(TaskActionRunner taskExecutor, Parameter entity, Runnable onDone) {
        this.taskExecutor = taskExecutor;
        this.entity = entity;
        this.onDone = onDone;
    }

    /**
     * smsCountUpd counts only the messages for which parseMessage returned true, so 5 fetched
     * messages of which 3 parse give 3.
     */
    @Override
    public void onResult(int smsCountUpd) {
        TextCache.getInstance().clearAll();
        ServiceConnector.getInstance().enqueue(BackgroundService::refreshWidgets);
        ServiceConnector.getInstance().enqueue(new SmsParsedEntityNotifier(entity));
        onDone.run();
        ToastNotifier.getInstance().showToast(String.format(taskExecutor.context.getResources().
                getString(R.string.message_sms_parsed_finish), smsCountUpd));
    }
}
