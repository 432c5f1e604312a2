package com.eldebex.smsparser3.services;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.eldebex.smsparser3.database.DatabaseManager;
import com.eldebex.smsparser3.domain.App;
import com.eldebex.smsparser3.model2.Task2;
import com.eldebex.smsparser3.util.TaskActionRunner;

/**
 * Runs the task with the given uuid. An unknown uuid does nothing.
 */
final class BackgroundService$5 extends Handler {
    final BackgroundService service;
    final String taskUuid;

    BackgroundService$5(BackgroundService backgroundService, Looper backgroundServiceLooper, String uuid) {
        super(backgroundServiceLooper);
        service = backgroundService;
        taskUuid = uuid;
    }

    @Override
    public final void handleMessage(Message msg) {
        TaskActionRunner taskRunner = App.getHistoryDao();
        Task2 widget = DatabaseManager.getInstance().findWidgetConfig(taskUuid);
        if (widget != null) {
            taskRunner.execute(widget);
        }
    }
}
