/*
 * This test checks that ACTION_BOOT_COMPLETED rebuilds the alarms of an active daily profile. The
 * stored Schedule row for the profile must disappear, a new PROFILE_ALARM row must appear, a
 * STATISTICS_RECALCULATED row must remain, and every stored row uuid must have an AlarmManager
 * alarm. Saving the profile first has to produce the PROFILE_ALARM row. The boot broadcast is then
 * handled by idling the main looper, and the BOOT start is run through startRequestedService. The
 * two helpers compare the Schedule table with Robolectric's scheduled alarms, linked by the UUID
 * extra on each alarm's saved intent.
 */
package com.eldebex.smsparser3.services;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.eldebex.smsparser3.database.DatabaseManager;
import com.eldebex.smsparser3.f.events.EventKind;
import com.eldebex.smsparser3.model.type.ScriptToken;
import com.eldebex.smsparser3.model2.Profile;
import com.eldebex.smsparser3.model2.Schedule;
import com.eldebex.smsparser3.model2.ScheduleItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Map;

import static com.eldebex.smsparser3.TestSupport.expression;
import static com.eldebex.smsparser3.activities.ProfileActivityTest.op;
import static com.eldebex.smsparser3.activities.ProfileActivityTest.profile;
import static com.eldebex.smsparser3.activities.ProfileActivityTest.startRequestedService;
import static com.eldebex.smsparser3.TestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileBootTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void bootRearmsActiveProfilesAndKeepsTheStatisticsRecalculation() throws Exception {
        Profile profile = profile("Daily", op(ScriptToken.SCHEDULE_DAILY, null, "HOUR", "9", "MINUTE", "0"),
                expression());
        DatabaseManager.getInstance().saveEntity(profile);
        waitFor(() -> scheduleKinds().containsValue(EventKind.PROFILE_ALARM));
        // This takes whichever key the HashMap yields first as the pre-boot row, and the wait
        // below requires that uuid to be gone after boot.
        String beforeBoot = scheduleKinds().keySet().iterator().next();

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // The receiver only requests a service start, so the start carrying the BOOT action has to
        // be run explicitly before any rearming can happen.
        startRequestedService(app, "com.eldebex.smsparser3.action.BOOT");

        // the stale row goes, the profile is armed anew and the midnight recalculation stays armed
        waitFor(() -> !scheduleKinds().containsKey(beforeBoot)
                && scheduleKinds().containsValue(EventKind.PROFILE_ALARM)
                && scheduleKinds().containsValue(EventKind.STATISTICS_RECALCULATED)
                && alarmUuids().containsAll(scheduleKinds().keySet()));
    }

    /**
     * This collects the UUID extra from the saved intent of each alarm's PendingIntent. An alarm
     * without that extra adds null, which matches no stored row.
     */
    private Set<String> alarmUuids() {
        Set<String> uuids = new HashSet<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm
                : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            uuids.add(shadowOf(alarm.operation).getSavedIntent().getStringExtra("com.eldebex.smsparser3.extra.UUID"));
        }
        return uuids;
    }

    /** stored Schedule rows by uuid, with the kind of their first item */
    private static Map<String, EventKind> scheduleKinds() throws Exception {
        Map<String, EventKind> kinds = new HashMap<>();
        for (Schedule schedule : DatabaseManager.getInstance().getScheduleEntryDao().queryForAll()) {
            for (ScheduleItem item : schedule.scheduleItems) {
                // item.type is used as an index into EventKind.values(), so each stored type must
                // be a valid ordinal of EventKind or this call throws.
                kinds.put(schedule.getUuid(), EventKind.values()[item.type]);
            }
        }
        return kinds;
    }
}
