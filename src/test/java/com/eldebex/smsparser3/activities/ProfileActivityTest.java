/*
 * Robolectric tests of the profile editor and of profile execution. The editor tests launch
 * ProfileActivity on an empty Profile and drive its menu buttons, time picker and Done button.
 * They then check either the alarm and database row it saves or the validation messages it shows.
 * The execution tests save a Parser2, tasks and a Profile through the DatabaseManager singleton.
 * They trigger the profile by firing its alarm or by broadcasting an SMS, pass the resulting start
 * request to the bound BackgroundService, and assert which task notifications appear and whether
 * the profile's executed field is set. Because the main looper is paused, each UI step is followed
 * by idling it.
 */
package com.eldebex.smsparser3.activities;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import com.eldebex.smsparser.api.types.QueryType;
import com.eldebex.smsparser.api.types.ValueType;
import com.eldebex.smsparser3.model2.Group2;
import com.eldebex.smsparser3.model2.Parser2;
import com.eldebex.smsparser3.model2.Phone2;
import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.broabcast.ActionListener;
import com.eldebex.smsparser3.database.DatabaseManager;
import com.eldebex.smsparser3.model.type.ParameterKey;
import com.eldebex.smsparser3.model.type.ScriptToken;
import com.eldebex.smsparser3.model2.Expression;
import com.eldebex.smsparser3.model2.ExpressionOperand;
import com.eldebex.smsparser3.model2.Extension;
import com.eldebex.smsparser3.model2.Profile;
import com.eldebex.smsparser3.model2.Task2;
import com.eldebex.smsparser3.services.BackgroundService;
import com.eldebex.smsparser3.util.ServiceConnector;
import com.eldebex.smsparser3.views.MenuButtonView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.eldebex.smsparser3.TestSupport.expression;
import static com.eldebex.smsparser3.TestSupport.notificationTask;
import static com.eldebex.smsparser3.TestSupport.waitFor;
import static com.eldebex.smsparser3.services.ParsingFixture.smsReceived;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {
    /**
     * The Robolectric application that every system service shadow in these tests is read from.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void savedDailyProfileSetsAlarmAtNextTriggerTime() throws Exception {
        // Saved before the activity starts so the task page can offer a "Reminder" button.
        Task2 task = notificationTask("Reminder", "Reminder", "Check balance");
        // An empty Profile extra puts the activity in its editor for a new profile.
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class,
                new Intent(app, ProfileActivity.class).putExtra("com.eldebex.smsparser3.extra.ENTITY", new Profile()))
                .setup().get();
        // The menu buttons may not exist right after setup, so the test waits until "Daily" is
        // shown.
        waitFor(() -> findButton(activity, "Daily") != null);
        ((TextView) activity.findViewById(R.id.editTextCaption)).setText("Morning");

        click(findButton(activity, "Daily"));
        TimePicker picker = activity.findViewById(R.id.timePickerTime);
        Calendar now = Calendar.getInstance();
        // Example: at 10:40 this gives 9, and 09:15 has already passed, so the alarm is due
        // tomorrow at 09:15.
        int hour = (now.get(Calendar.HOUR_OF_DAY) + 23) % 24; // the hour before now's: the next trigger is tomorrow (today just after midnight)
        picker.setHour(hour);
        picker.setMinute(15);
        // Done here confirms the schedule editor; the profile is not saved yet.
        activity.findViewById(R.id.buttonDone).performClick();
        idle();

        ((android.support.v4.view.ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(1);
        idle();
        // After the pager moves to its second page, the task chosen as the profile's formula.
        click(findButton(activity, "Reminder"));
        // This Done saves the profile and finishes the activity.
        activity.findViewById(R.id.buttonDone).performClick();
        waitFor(activity::isFinishing);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        waitFor(() -> alarms.peekNextScheduledAlarm() != null);
        // Cloned from the same instant used to pick the hour, so the expected day agrees with the
        // one the app computed.
        Calendar expected = (Calendar) now.clone();
        expected.set(Calendar.HOUR_OF_DAY, hour);
        expected.set(Calendar.MINUTE, 15);
        expected.set(Calendar.SECOND, 0);
        expected.set(Calendar.MILLISECOND, 0);
        // Moves an already passed time to the next day, the rule the app's daily trigger is
        // expected to follow.
        if (expected.before(now)) expected.add(Calendar.DAY_OF_MONTH, 1);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(expected.getTimeInMillis(), alarm.getTriggerAtMs());
        // The intent wrapped by the alarm's PendingIntent is the one the alarm will broadcast.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("com.eldebex.smsparser3.action.ALARM", fired.getAction());
        assertEquals(ActionListener.class.getName(), fired.getComponent().getClassName());
        // The first scheduled job is taken to be the profile this test saved.
        Profile saved = DatabaseManager.getInstance().getAllScheduledJobs().get(0);
        assertEquals("Morning", saved.caption);
        // The task formula's first operand refers to the chosen task by its uuid.
        assertEquals(task.getUuid(), saved.taskExpression.operands.iterator().next().entityId);
    }

    @Test
    public void emptyRequiredFieldsGetTheEditorsMessageAndNothingIsSaved() throws Exception {
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class,
                new Intent(app, ProfileActivity.class).putExtra("com.eldebex.smsparser3.extra.ENTITY", new Profile()))
                .setup().get();
        waitFor(() -> findButton(activity, "Weekly") != null);
        TextView caption = activity.findViewById(R.id.editTextCaption);

        // Done with an empty caption must set an error on the caption field instead of saving.
        activity.findViewById(R.id.buttonDone).performClick();
        idle();
        assertEquals("This field is required.", String.valueOf(caption.getError()));

        caption.setText("Morning");
        // With a caption but no task formula chosen, a toast is expected instead.
        activity.findViewById(R.id.buttonDone).performClick();
        idle();
        assertEquals("Error: The formula is not complete.", ShadowToast.getTextOfLatestToast());

        // a weekly schedule with no day picked stays in its editor
        click(findButton(activity, "Weekly"));
        // Weekly with no day picked is rejected with its own toast.
        activity.findViewById(R.id.buttonDone).performClick();
        idle();
        assertEquals("Error: The schedule is not complete.", ShadowToast.getTextOfLatestToast());
        // The time picker is still found, so the schedule editor did not close.
        assertNotNull(activity.findViewById(R.id.timePickerTime));

        // Leaves time for any delayed finish to run before checking that the activity stays open.
        Thread.sleep(200);
        idle();
        assertFalse(activity.isFinishing());
        assertTrue(DatabaseManager.getInstance().getAllScheduledJobs().isEmpty());
    }

    @Test
    public void firedAlarmRunsTheChosenBranchAndMarksProfileExecuted() throws Exception {
        // the group has a default and no parsed value yet
        Parser2 parser = parser("+15550001", "Balance (\\d+)", "7");
        String group = parser.groups.iterator().next().getUuid();
        Task2 big = notificationTask("Big", "Big", "Large balance");
        Task2 small = notificationTask("Small", "Small", "Small balance");
        // A daily schedule at 9:00 whose tasks are the IF/ELSE built by branches.
        Profile profile = profile("Daily check", op(ScriptToken.SCHEDULE_DAILY, null, "HOUR", "9", "MINUTE", "0"),
                branches(group, big, small));
        // Saving an active scheduled profile is expected to arm its alarm, which the next lines
        // wait for.
        DatabaseManager.getInstance().saveEntity(profile);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        waitFor(() -> alarms.peekNextScheduledAlarm() != null);

        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        idle();
        // Firing the alarm only makes the app request a service start; this helper delivers that
        // start.
        startRequestedService(app, "com.eldebex.smsparser3.action.RUN_PROFILE");

        waitFor(() -> executed(profile) != null);
        // 7 > 100 is false, so only the ELSE task "Small" posts a notification.
        assertEquals(java.util.Collections.singletonList("Small"), taskNotificationTitles());
        // the next day's alarm is armed again
        waitFor(() -> alarms.peekNextScheduledAlarm() != null);
    }

    @Test
    public void parsedSmsRunsOnlyTheBranchThatHoldsAndNoInactiveProfile() throws Exception {
        // An empty default, so the comparison depends on the value parsed from the SMS.
        Parser2 parser = parser("+15550001", "Balance (\\d+)", "");
        String group = parser.groups.iterator().next().getUuid();
        Task2 big = notificationTask("Big", "Big", "Large balance");
        Task2 small = notificationTask("Small", "Small", "Small balance");
        Task2 off = notificationTask("Off", "Off", "Inactive profile");
        Profile inactive = profile("Switched off", op(ScriptToken.PARSER_PARSED, parser.getUuid()),
                expression(op(ScriptToken.TASK, off.getUuid())));
        // Marked inactive before saving, so its trigger must be ignored even though it matches the
        // same parser.
        inactive.isActive = false;
        DatabaseManager.getInstance().saveEntity(inactive);
        Profile active = profile("On balance", op(ScriptToken.PARSER_PARSED, parser.getUuid()),
                branches(group, big, small));
        DatabaseManager.getInstance().saveEntity(active);

        // SMS-DELIVER from +15550001: "Balance 250"
        app.sendBroadcast(smsReceived("+15550001", "Balance 250"));
        idle();
        // Delivers the SMS_RECEIVED start request that the broadcast is expected to produce.
        startRequestedService(app, "com.eldebex.smsparser3.action.SMS_RECEIVED");

        waitFor(() -> executed(active) != null);
        // The template takes 250 from "Balance 250", and 250 > 100 picks the IF task "Big".
        assertEquals(java.util.Collections.singletonList("Big"), taskNotificationTitles());
        // A profile that never ran keeps executed null.
        assertEquals(null, executed(inactive));
    }

    /**
     * Delivers the app's start request with this action to the running BackgroundService, the one
     * ServiceConnector is bound to, as the system delivers a start to a service already running.
     */
    public static void startRequestedService(Application app, String action) throws Exception {
        // Started services are read in request order; earlier requests with other actions are
        // skipped and consumed.
        Intent request = shadowOf(app).getNextStartedService();
        while (request != null && !action.equals(request.getAction())) {
            request = shadowOf(app).getNextStartedService();
        }
        // Fails when the queue runs out before a request with this action.
        assertNotNull(action + " was not requested", request);
        // A one-element array lets the callback below store the service it receives.
        BackgroundService[] running = new BackgroundService[1];
        // The callback gets the BackgroundService that ServiceConnector is bound to, once the
        // binding is ready.
        ServiceConnector.getInstance().enqueue(service -> running[0] = service);
        waitFor(() -> running[0] != null);
        // Start flags 0 and start id 1 are passed as for a plain first start.
        running[0].onStartCommand(request, 0, 1);
    }

    private static Long executed(Profile profile) throws Exception {
        // Reads the profile again by uuid so the value written by the service is seen, not the
        // test's own copy.
        return DatabaseManager.getInstance().getProfileDao().queryForId(profile.getUuid()).executed;
    }

    /**
     * Titles of every posted task notification, in the order the notification shadow returns them.
     */
    private java.util.List<String> taskNotificationTitles() {
        java.util.List<String> titles = new ArrayList<>();
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            if ("com.eldebex.smsparser3.TASK".equals(n.getChannelId())) { // not the service's own notification
                titles.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
            }
        }
        return titles;
    }

    /** IF group > 100: first task; ELSE: second task; END IF */
    private static Expression branches(String group, Task2 ifTask, Task2 elseTask) {
        // An IF operand carries its condition in its extension's expression: GROUP, IF_GREATER,
        // NUMBER 100.
        ExpressionOperand condition = op(ScriptToken.IF, null);
        condition.extension = new Extension();
        condition.extension.expression = expression(op(ScriptToken.GROUP, group), op(ScriptToken.IF_GREATER, null),
                number("100"));
        // The operand order is IF, first TASK, ELSE, second TASK, IF_END.
        return expression(condition, op(ScriptToken.TASK, ifTask.getUuid()), op(ScriptToken.ELSE, null),
                op(ScriptToken.TASK, elseTask.getUuid()), op(ScriptToken.IF_END, null));
    }

    private static ExpressionOperand number(String value) {
        ExpressionOperand operand = op(ScriptToken.NUMBER, null);
        // The number is held as text in the operand's value.
        operand.value = value;
        return operand;
    }

    public static Profile profile(String caption, ExpressionOperand trigger, Expression tasks) {
        Profile profile = new Profile();
        profile.caption = caption;
        // The schedule expression holds just the one trigger operand.
        profile.scheduleExpression = expression(trigger);
        profile.taskExpression = tasks;
        return profile;
    }

    /** an operand with its extension parameters given as key, value pairs */
    public static ExpressionOperand op(ScriptToken type, String entityId, String... parameters) {
        // An extension is always attached, even when no parameters are given.
        ExpressionOperand operand = new ExpressionOperand(type, entityId);
        operand.extension = new Extension();
        // Parameters are read in pairs: "HOUR","9","MINUTE","0" gives two. Each key must name a
        // ParameterKey constant or valueOf throws, and an odd count throws on parameters[i + 1].
        for (int i = 0; i < parameters.length; i += 2) {
            operand.extension.addParameter(ParameterKey.valueOf(parameters[i]), parameters[i + 1], true);
        }
        return operand;
    }

    /** a parser listening to one phone, with one NUMBER group taken by a template */
    private static Parser2 parser(String phone, String template, String defaultValue) {
        Parser2 parser = new Parser2();
        parser.caption = "Bank";
        Phone2 phone2 = new Phone2(phone, QueryType.SMS);
        // Phone and group each point back to their parser as well as being listed in it.
        phone2.parser = parser;
        parser.phones = new ArrayList<>(java.util.Collections.singletonList(phone2));
        Group2 group = new Group2();
        group.caption = "Balance";
        group.defaultValue = defaultValue;
        group.orderNumber = 0;
        // Stored as ValueType.NUMBER's value, so the template's capture is treated as a number.
        group.type = ValueType.NUMBER.getValue();
        ExpressionOperand templateOperand = op(ScriptToken.TEMPLATE, null);
        templateOperand.value = template;
        group.expression = expression(templateOperand);
        group.parser = parser;
        parser.groups = new ArrayList<>(java.util.Collections.singletonList(group));
        // One call saves the parser, and the test relies on it to make the phone and group
        // available to the app too.
        DatabaseManager.getInstance().saveEntity(parser);
        return parser;
    }

    private static void click(View button) {
        button.performClick();
        // the menu button reports its action when its click animation ends
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Then runs whatever the one-second advance made due, such as the button's reported
        // action.
        idle();
    }

    private static MenuButtonView findButton(ProfileActivity activity, String text) {
        return findButton(activity.getWindow().getDecorView(), text);
    }

    /**
     * Depth-first search over the view tree. It returns the first shown MenuButtonView whose
     * textViewButton text equals the given text, or null. isShown skips buttons on pages that are
     * not visible.
     */
    private static MenuButtonView findButton(View view, String text) {
        if (view instanceof MenuButtonView && view.isShown()
                && text.contentEquals(((TextView) view.findViewById(R.id.textViewButton)).getText())) {
            return (MenuButtonView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                MenuButtonView found = findButton(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void idle() {
        // Runs main-looper tasks that are already due, without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

}
