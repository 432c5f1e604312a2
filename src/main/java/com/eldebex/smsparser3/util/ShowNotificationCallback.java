/*
 * Posts a system notification for a task once its phone and text have been rendered in the
 * background, titled from the task's TITLE parameter, then runs the completion hook.
 */
package com.eldebex.smsparser3.util;

import android.app.Notification;

import com.eldebex.smsparser3.model.type.ParameterKey;
import com.eldebex.smsparser3.model2.Parameter;
import com.eldebex.smsparser3.model2.Task2;

import java.util.ArrayList;

final class ShowNotificationCallback implements TaskActionRunner.ResultCallback {
    private final TaskActionRunner taskExecutor;
    private final Task2 task;
    private final Runnable onDone;

    ShowNotificationCallback(TaskActionRunner taskExecutor, Task2 task, Runnable onDone) {
        this.taskExecutor = taskExecutor;
        this.task = task;
        this.onDone = onDone;
    }

    /**
     * For the usual [phone, text] result the body is the text at index 1. A missing TITLE
     * parameter leaves the title empty.
     */
    @Override
    public void onResult(ArrayList<String> res) {
        // for notification we want to take text only
        String text = res.get(res.size() == 2 ? 1 : 0);

        Parameter param = task.extension.getParameter(ParameterKey.TITLE);
        String title = param != null ? param.value : "";

        NotificationHelper nh = new NotificationHelper(taskExecutor.context);
        Notification notification = nh.buildNotification(title, text,
                "com.eldebex.smsparser3.TASK");
        // Takes the next id from IdGenerator. The notification manager replaces a notification
        // only when one is posted under the same id.
        nh.getNotificationManager().notify(IdGenerator.getInstance().nextPersistentId(),
                notification);

        onDone.run();
    }
}
