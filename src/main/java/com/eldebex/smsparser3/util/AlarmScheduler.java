/*
 * Works out when a scheduled profile job should next fire and books an Android alarm for it,
 * merging nearby requests into one stored Schedule. nextTriggerTime turns a schedule operand's
 * parameters into a Calendar, and scheduleAlarm passes that time to registerAlarm. registerAlarm
 * looks up stored schedules near that time, then creates, extends or merges one. It sets an alarm
 * that broadcasts the ALARM action to ActionListener with the schedule's uuid. The context field
 * supplies the intent and the alarm service, so it must be set through the constructor before
 * registerAlarm runs.
 */
package com.eldebex.smsparser3.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.eldebex.smsparser3.broabcast.ActionListener;
import com.eldebex.smsparser3.database.DatabaseManager;
import com.eldebex.smsparser3.model.type.ParameterKey;
import com.eldebex.smsparser3.model.type.ScriptToken;
import com.eldebex.smsparser3.model2.ExpressionOperand;
import com.eldebex.smsparser3.model2.Parameter;
import com.eldebex.smsparser3.model2.Profile;
import com.eldebex.smsparser3.model2.Schedule;
import com.eldebex.smsparser3.model2.ScheduleItem;
import com.eldebex.smsparser3.f.events.EventKind;

import java.util.ArrayList;
import java.util.Calendar;

public final class AlarmScheduler
{
    public Context context;

    public AlarmScheduler(Context context)
    {
        this.context = context;
    }

    /**
     * Caps each requested day at the number of days in the calendar's current month, so day 31
     * becomes 30 in a 30-day month and can still match. The result depends on which month the
     * calendar is in when this is called.
     */
    private static ArrayList<Integer> clampDays(ArrayList<Parameter> dayList, Calendar calendar) {
        ArrayList<Integer> result = new ArrayList<>();

        for (Parameter dayParameter : dayList) {
            int day = Integer.valueOf(dayParameter.value);

            int maxDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
            result.add(Math.min(day, maxDays));
        }

        return result;
    }

    /**
     * Returns null for a missing operand, a missing extension, an unknown type, or a missing hour
     * or minute. Otherwise every branch starts from today at the given hour and minute with
     * seconds cleared. The recurring branches move forward until the time is strictly after now,
     * except a repeated job with no PERIOD. A non-numeric parameter throws NumberFormatException.
     */
    public static Calendar nextTriggerTime(ExpressionOperand scheduledJob) {
        if (scheduledJob == null)
            return null;

        if (scheduledJob.extension == null)
            return null;

        Calendar scheduledTime;

        if (scheduledJob.getType() == ScriptToken.SCHEDULE_ONCE) {
            Parameter hour = scheduledJob.extension.getParameter(ParameterKey.HOUR);
            Parameter minute = scheduledJob.extension.getParameter(ParameterKey.MINUTE);
            Parameter day = scheduledJob.extension.getParameter(ParameterKey.DAY);
            Parameter month = scheduledJob.extension.getParameter(ParameterKey.MONTH);
            Parameter year = scheduledJob.extension.getParameter(ParameterKey.YEAR);

            if (hour == null || minute == null || day == null || month == null || year == null) return null;

            // A one-off time is taken as given and may lie in the past; registerAlarm later drops
            // such times. The MONTH value goes straight into Calendar.MONTH, which counts from
            // zero.
            scheduledTime = Calendar.getInstance();
            scheduledTime.set(Calendar.MILLISECOND, 0);
            scheduledTime.set(Calendar.SECOND, 0);

            scheduledTime.set(Calendar.MINUTE, Integer.valueOf(minute.value));
            scheduledTime.set(Calendar.HOUR_OF_DAY, Integer.valueOf(hour.value));

            scheduledTime.set(Calendar.DAY_OF_MONTH, Integer.valueOf(day.value));   // 29 число месяца, если указан февраль, то тут будет какая-нибудь дичь
            scheduledTime.set(Calendar.MONTH, Integer.valueOf(month.value));

            scheduledTime.set(Calendar.YEAR, Integer.valueOf(year.value));
        } else if (scheduledJob.getType() == ScriptToken.SCHEDULE_DAILY) {
            Parameter hour = scheduledJob.extension.getParameter(ParameterKey.HOUR);
            Parameter minute = scheduledJob.extension.getParameter(ParameterKey.MINUTE);

            if (hour == null || minute == null) return null;

            scheduledTime = Calendar.getInstance();
            scheduledTime.set(Calendar.MILLISECOND, 0);
            scheduledTime.set(Calendar.SECOND, 0);

            scheduledTime.set(Calendar.MINUTE, Integer.valueOf(minute.value));
            scheduledTime.set(Calendar.HOUR_OF_DAY, Integer.valueOf(hour.value));

            long scheduledMillis = scheduledTime.getTimeInMillis();
            long currentMillis = Calendar.getInstance().getTimeInMillis();
            // Если запланированное время пришлось на момент "назад", то прибавим день, т.е. запустим
            // где-то на следующий день
            if (scheduledMillis < currentMillis)
                scheduledTime.add(Calendar.DAY_OF_MONTH, 1);
        } else if (scheduledJob.getType() == ScriptToken.SCHEDULE_WEEKLY) {
            Parameter hour = scheduledJob.extension.getParameter(ParameterKey.HOUR);
            Parameter minute = scheduledJob.extension.getParameter(ParameterKey.MINUTE);

            if (hour == null || minute == null) return null;

            scheduledTime = Calendar.getInstance();
            scheduledTime.set(Calendar.MILLISECOND, 0);
            scheduledTime.set(Calendar.SECOND, 0);

            scheduledTime.set(Calendar.MINUTE, Integer.valueOf(minute.value));
            scheduledTime.set(Calendar.HOUR_OF_DAY, Integer.valueOf(hour.value));

            ArrayList<Parameter> days = scheduledJob.extension.getParameters(ParameterKey.DAY_WEEK);
            ArrayList<Integer> dayValues = new ArrayList<>();
            // Stored weekday 0 means Monday through 6 meaning Sunday, mapped to Calendar
            // constants. Any other value becomes -1, which never equals a DAY_OF_WEEK result.
            for (Parameter p : days) {
                int value = Integer.valueOf(p.value);
                switch (value) {
                    case 0: dayValues.add(Calendar.MONDAY); break;
                    case 1: dayValues.add(Calendar.TUESDAY); break;
                    case 2: dayValues.add(Calendar.WEDNESDAY); break;
                    case 3: dayValues.add(Calendar.THURSDAY); break;
                    case 4: dayValues.add(Calendar.FRIDAY); break;
                    case 5: dayValues.add(Calendar.SATURDAY); break;
                    case 6: dayValues.add(Calendar.SUNDAY); break;
                    default: dayValues.add(-1);
                }
            }

            // Advances one day at a time until the weekday is listed and the time is in the
            // future. Example: on a Wednesday at 10:00, a 09:00 job for Wednesday and Friday has
            // already passed today, and Thursday is not listed, so Friday 09:00 is returned.
            boolean isTarget = dayValues.contains(scheduledTime.get(Calendar.DAY_OF_WEEK))
                    && scheduledTime.getTimeInMillis() > Calendar.getInstance().getTimeInMillis();
            while(!isTarget) {
                scheduledTime.add(Calendar.DAY_OF_MONTH, 1);
                isTarget = dayValues.contains(scheduledTime.get(Calendar.DAY_OF_WEEK))
                        && scheduledTime.getTimeInMillis() > Calendar.getInstance().getTimeInMillis();
            }

        } else if (scheduledJob.getType() == ScriptToken.SCHEDULE_MONTHLY) {
            Parameter hour = scheduledJob.extension.getParameter(ParameterKey.HOUR);
            Parameter minute = scheduledJob.extension.getParameter(ParameterKey.MINUTE);

            if (hour == null || minute == null) return null;

            scheduledTime = Calendar.getInstance();
            scheduledTime.set(Calendar.MILLISECOND, 0);
            scheduledTime.set(Calendar.SECOND, 0);

            scheduledTime.set(Calendar.MINUTE, Integer.valueOf(minute.value));
            scheduledTime.set(Calendar.HOUR_OF_DAY, Integer.valueOf(hour.value));

            ArrayList<Parameter> days = scheduledJob.extension.getParameters(ParameterKey.DAY);
            ArrayList<Integer> dayValues = new ArrayList<>();
            // Days are not clamped here, so day 31 only matches months that have a 31st, and the
            // loop walks past shorter months.
            for (Parameter p : days)
                dayValues.add(Integer.valueOf(p.value));

            // Если день месяца - прошлый, но ещё не наступило время на текущий, то исключим день
            boolean isTarget = dayValues.contains(scheduledTime.get(Calendar.DAY_OF_MONTH)) && scheduledTime.getTimeInMillis() > Calendar.getInstance().getTimeInMillis();
            while(!isTarget) {
                scheduledTime.add(Calendar.DAY_OF_MONTH, 1);
                isTarget = dayValues.contains(scheduledTime.get(Calendar.DAY_OF_MONTH)) && scheduledTime.getTimeInMillis() > Calendar.getInstance().getTimeInMillis();
            }
        } else if (scheduledJob.getType() == ScriptToken.SCHEDULE_YEARLY) {
            Parameter hour = scheduledJob.extension.getParameter(ParameterKey.HOUR);
            Parameter minute = scheduledJob.extension.getParameter(ParameterKey.MINUTE);

            if (hour == null || minute == null) return null;

            scheduledTime = Calendar.getInstance();
            scheduledTime.set(Calendar.MILLISECOND, 0);
            scheduledTime.set(Calendar.SECOND, 0);

            scheduledTime.set(Calendar.MINUTE, Integer.valueOf(minute.value));
            scheduledTime.set(Calendar.HOUR_OF_DAY, Integer.valueOf(hour.value));

            ArrayList<Parameter> days = scheduledJob.extension.getParameters(ParameterKey.DAY);
            ArrayList<Parameter> months = scheduledJob.extension.getParameters(ParameterKey.MONTH);
            // The clamped days are recomputed after each step because the month may change. Stored
            // month values are compared with Calendar.MONTH, which starts at zero.
            ArrayList<Integer> dayValues = clampDays(days, scheduledTime);

            ArrayList<Integer> monthValues = new ArrayList<>();
            for (Parameter p : months)
                monthValues.add(Integer.valueOf(p.value));

            // Если день месяца - прошлый, но ещё не наступило время на текущий, то исключим день
            boolean isTarget = dayValues.contains(scheduledTime.get(Calendar.DAY_OF_MONTH))
                    && monthValues.contains(scheduledTime.get(Calendar.MONTH))
                    && scheduledTime.getTimeInMillis() > Calendar.getInstance().getTimeInMillis();

            while(!isTarget) {
                scheduledTime.add(Calendar.DAY_OF_MONTH, 1);
                dayValues = clampDays(days, scheduledTime);

                isTarget = dayValues.contains(scheduledTime.get(Calendar.DAY_OF_MONTH))
                        && monthValues.contains(scheduledTime.get(Calendar.MONTH))
                        && scheduledTime.getTimeInMillis() > Calendar.getInstance().getTimeInMillis();
            }
        } else if (scheduledJob.getType() == ScriptToken.SCHEDULE_REPEATED) {
            Parameter hour = scheduledJob.extension.getParameter(ParameterKey.HOUR);
            Parameter minute = scheduledJob.extension.getParameter(ParameterKey.MINUTE);

            if (hour == null || minute == null) return null;

            scheduledTime = Calendar.getInstance();
            scheduledTime.set(Calendar.MILLISECOND, 0);
            scheduledTime.set(Calendar.SECOND, 0);

            scheduledTime.set(Calendar.MINUTE, Integer.valueOf(minute.value));
            scheduledTime.set(Calendar.HOUR_OF_DAY, Integer.valueOf(hour.value));

            // Начальная точка отсчёта не должна быть в будущем
            if (scheduledTime.getTimeInMillis() > Calendar.getInstance().getTimeInMillis())
                scheduledTime.add(Calendar.DAY_OF_MONTH, -1);

            // Without PERIOD, the anchor, which is not in the future, is returned as is, and
            // registerAlarm then ignores it.
            Parameter repeat = scheduledJob.extension.getParameter(ParameterKey.PERIOD);
            if (repeat == null)
                return scheduledTime;

            int repeatDelta = Integer.valueOf(repeat.value);

            // Прибавляем период, пока время не окажется в будущем
            boolean isTarget = scheduledTime.getTimeInMillis() > Calendar.getInstance().getTimeInMillis();
            // Steps forward by PERIOD minutes from the anchor. Example: anchor 08:00, period 90
            // and now 10:15 give 09:30 and then 11:00, which is returned.
            while(!isTarget) {
                scheduledTime.add(Calendar.MINUTE, repeatDelta);
                isTarget = scheduledTime.getTimeInMillis() > Calendar.getInstance().getTimeInMillis();
            }
        }
        else
            return null;

        return scheduledTime;
    }

    // Позволяет поставить задачу на закидывание в очередь
    public static void enqueueSchedule(Profile profile) {
        // Needs a profile with a schedule expression. The ServiceNotifier is handed to the
        // ServiceConnector queue rather than run here.
        if (profile == null || profile.scheduleExpression == null)
            return;

        ServiceConnector.getInstance().enqueue(new ServiceNotifier(profile));
    }

    /**
     * Uses the schedule operand's uuid as the entity id, and the profile's isExact flag to pick
     * both the merge window and the alarm kind.
     */
    public final void scheduleAlarm(Profile profile, ExpressionOperand scheduledJob) {
        Calendar calendar = nextTriggerTime(scheduledJob);
        if (calendar == null) return;

        registerAlarm(calendar, EventKind.PROFILE_ALARM, scheduledJob.getUuid(), profile.isExact);
    }

    public final void registerAlarm(Calendar calendar, EventKind eventKind, String entityUuid, boolean isExact) {

        // Если привышено допустимое время, то не зажигаем таймер
        long millis = calendar.getTimeInMillis();
        // An inexact request searches for stored schedules within ten minutes on either side of
        // its time. An exact request uses a zero-width window.
        long deltaMillis = isExact ? 0L : 10 * 60 * 1000L;

        if (calendar == null)
            return;

        // Times at or before now are dropped, which covers past one-off dates and the unrepeated
        // anchor from nextTriggerTime.
        if (calendar.getTimeInMillis() <= Calendar.getInstance().getTimeInMillis())
            return;

        long deltaBeforeMillis = millis - deltaMillis;
        // A window start that is already in the past is passed to the lookup as zero instead.
        if (deltaBeforeMillis < Calendar.getInstance().getTimeInMillis())
            deltaBeforeMillis = 0;

        long deltaAfterMillis = millis + deltaMillis;
        ArrayList<Schedule> dbList = DatabaseManager.getInstance().findSchedules(deltaBeforeMillis, deltaAfterMillis, isExact);

        Intent intent = new Intent(context, ActionListener.class);
        intent.setAction("com.eldebex.smsparser3.action.ALARM");

        String uuid;
        boolean trigger = false;
        // With no nearby schedule, a new one holding this single item is saved, and its uuid goes
        // into the intent as the UUID extra.
        if (dbList.size() == 0) {
            trigger = true;

            // Если ни одного значения не было найдено, то просто добавим новое
            Schedule sc = new Schedule(millis, isExact);
            sc.scheduleItems = new ArrayList<>();

            ScheduleItem newItem = new ScheduleItem(eventKind, entityUuid);
            newItem.schedule = sc;
            sc.scheduleItems.add(newItem);

            DatabaseManager.getInstance().saveScheduleEntry(sc);

            uuid = sc.getUuid();
            intent.putExtra("com.eldebex.smsparser3.extra.UUID", uuid);
        } else if (dbList.size() == 1) {
            // Иначе - пообещаем добавить эту задачу на уже существующее представление
            Schedule schedule = dbList.get(0);

            // With exactly one nearby schedule, the item is added to it and saved. trigger stays
            // false, so no new alarm is set.
            if (schedule.scheduleItems == null)
                schedule.scheduleItems = new ArrayList<>();

            schedule.scheduleItems.add(new ScheduleItem(eventKind, entityUuid));
            DatabaseManager.getInstance().saveScheduleEntry(schedule);
        } else {
            trigger = true;

            // Если таких значений несколько, то объединим их в одно со средним временем
            Schedule newSchedule = new Schedule(millis, isExact);
            newSchedule.scheduleItems = new ArrayList<>();
            newSchedule.scheduleItems.add(new ScheduleItem(eventKind, entityUuid));

            // With several nearby schedules, their items move into one new schedule, the old rows
            // are deleted, and the alarm time becomes the mean of all the times. Example: a new
            // request at minute 600 merging stored ones at 595 and 605 gives (600 + 595 + 605) / 3
            // = 600.
            for (Schedule schedule : dbList) {
                millis += schedule.time;
                newSchedule.scheduleItems.addAll(schedule.scheduleItems);
                DatabaseManager.getInstance().deleteScheduleEntry(schedule);
            }

            // Each moved item is repointed at the new schedule so that it is saved under it and
            // not under the deleted rows.
            for (ScheduleItem item : newSchedule.scheduleItems)
                item.schedule = newSchedule;

            millis /= dbList.size() + 1;
            DatabaseManager.getInstance().saveScheduleEntry(newSchedule);
            uuid = newSchedule.getUuid();
            intent.putExtra("com.eldebex.smsparser3.extra.UUID", uuid);
        }

        if (trigger) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            // A fresh request code for each alarm keeps separate pending intents from matching and
            // replacing each other. FLAG_ONE_SHOT lets each one be used once.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, IdGenerator.getInstance().nextPersistentId(), intent, PendingIntent.FLAG_ONE_SHOT);
            // Exact alarms on Lollipop and later use setAlarmClock. Other alarms on Marshmallow
            // and later may fire while the device is idle. Older versions use setExact or plain
            // set.
            if (isExact && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                AlarmManager.AlarmClockInfo clockInfo = new AlarmManager.AlarmClockInfo(millis, pendingIntent);
                alarmManager.setAlarmClock(clockInfo, pendingIntent);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Работает по принципу dozeMode. Т.е. позволяет запустить даже в режиме сна
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, millis, pendingIntent);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, millis, pendingIntent);
            else
                alarmManager.set(AlarmManager.RTC_WAKEUP, millis, pendingIntent);
        }
    }
}
