/*
 * Runnable that sleeps on its own thread for a delay given in seconds, then passes its Task2 to
 * the app's task runner. An interrupt during the sleep logs the exception, and the task is not
 * run.
 */
package com.eldebex.smsparser3.util;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.eldebex.smsparser3.domain.App;
import com.eldebex.smsparser3.model2.Task2;

final class DelayedSend implements Runnable
{
    private final int delaySeconds;
    private final Task2 item;

    DelayedSend(int delaySeconds, Task2 item)
    {
        this.delaySeconds = delaySeconds;
        this.item = item;
    }

    @Override
    public final void run() {
        int delaySeconds = this.delaySeconds;
        Task2 item = this.item;
        long delayMilSeconds;
        delayMilSeconds = delaySeconds * 1000;
        try {
            Thread.sleep(delayMilSeconds);
            App.getTaskActionRunner().execute(item);
        } catch (InterruptedException e) {
            ThrowableExtension.printStackTrace(e);
        }
    }
}
