/*
 * Checks that a BOOT_COMPLETED broadcast arms the statistics alarm for the coming midnight, aimed
 * at ActionListener with the app's ALARM action, and publishes a dynamic shortcut for a saved
 * task. Service starts queued before and after the broadcast are run, and alarms already set are
 * dropped first, so only what boot arms is seen.
 */
package com.eldebex.smsparser3.services;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.os.Looper;

import com.eldebex.smsparser.api.types.TaskType;
import com.eldebex.smsparser3.broabcast.ActionListener;
import com.eldebex.smsparser3.database.DatabaseManager;
import com.eldebex.smsparser3.model2.Extension;
import com.eldebex.smsparser3.model2.Task2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

import static com.eldebex.smsparser3.TestSupport.await;
import static com.eldebex.smsparser3.services.ParsingFixture.useRunningService;
import static com.eldebex.smsparser3.services.ParsingFixture.idleWorker;
import static com.eldebex.smsparser3.services.ParsingFixture.runStartedServices;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** BOOT_COMPLETED re-arms what BackgroundService keeps: the statistics alarm and the task shortcuts. */
@RunWith(RobolectricTestRunner.class)
public class BootTest {
    @Test
    public void bootArmsTheMidnightStatisticsAlarmAndPublishesTaskShortcuts() throws Exception {
        useRunningService();
        Application app = RuntimeEnvironment.getApplication();
        Task2 task = new Task2();
        task.caption = "Balance";
        task.setType(TaskType.VIBRATE);
        task.extension = new Extension();
        DatabaseManager.getInstance().saveEntity(task);
        runStartedServices();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // Cleared so the next scheduled alarm can only be one armed after boot.
        alarms.getScheduledAlarms().clear();

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Delivers the broadcast; the following call runs the service starts its receiver queued.
        shadowOf(Looper.getMainLooper()).idle();
        runStartedServices();

        // Polls until an alarm shows up.
        ShadowAlarmManager.ScheduledAlarm alarm = await(() -> alarms.peekNextScheduledAlarm());
        assertNotNull(alarm);
        // Tomorrow at 00:00:00.000 local time; a run at 15:20 expects the start of the next day,
        // and every field below the hour is zeroed for the exact match.
        Calendar midnight = Calendar.getInstance();
        midnight.add(Calendar.DATE, 1);
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        assertEquals(midnight.getTimeInMillis(), alarm.getTriggerAtMs());
        // The intent saved in the alarm's PendingIntent.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(ActionListener.class.getName(), fired.getComponent().getClassName());
        assertEquals("com.eldebex.smsparser3.action.ALARM", fired.getAction());

        ShortcutManager shortcuts = app.getSystemService(ShortcutManager.class);
        // The first dynamic shortcut carries the task's uuid as its id.
        assertEquals(task.getUuid(), shortcuts.getDynamicShortcuts().get(0).getId());
        // the profiles' schedules are re-armed on the worker thread after that
        idleWorker();
    }
}
