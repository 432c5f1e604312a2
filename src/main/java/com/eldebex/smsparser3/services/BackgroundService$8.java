package com.eldebex.smsparser3.services;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.eldebex.smsparser3.database.DatabaseManager;
import com.eldebex.smsparser3.model2.Profile;
import com.eldebex.smsparser3.model2.Schedule;
import com.eldebex.smsparser3.util.AlarmScheduler;

import java.util.ArrayList;

/**
 * On boot, deletes every stored schedule entry and then enqueues the schedule of each active
 * profile again.
 */
final class BackgroundService$8 extends Handler {
    final BackgroundService service;

    BackgroundService$8(BackgroundService backgroundService, Looper backgroundServiceLooper) {
        super(backgroundServiceLooper);
        service = backgroundService;
    }

    @Override
    public final void handleMessage(Message msg) {
        DatabaseManager dbm = DatabaseManager.getInstance();
        // A failed deletion is only logged, and rescheduling still runs.
        try {
            ArrayList<Schedule> scheduleEntries = new ArrayList<>();
            scheduleEntries.addAll(dbm.getScheduleEntryDao().queryForAll());

            for (Schedule s : scheduleEntries) {
                dbm.deleteScheduleEntry(s);
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }

        ArrayList<Profile> profiles = DatabaseManager.getInstance().getActiveScheduledJobs();
        for (Profile p : profiles) {
            AlarmScheduler.enqueueSchedule(p);
        }
    }
}
