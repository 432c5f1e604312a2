/*
 * Runs task scenarios under Robolectric through the screens a user touches. MainActivity's tasks
 * list opens TaskActivity on the chosen kind, the editor is filled through its bottom toolbar
 * cells and text dialogs, DONE saves the task, and the list row's run item executes it. Results
 * are read from shadows: the last multipart SMS of SmsManager, the notification on the task
 * channel, a variable's log value or the started SmsParamsActivity. mainController is shared
 * state: openEditor stores and stops MainActivity, and runFromList restarts the same instance, so
 * openEditor must come first. The shortcut test bypasses the list and feeds the service's start
 * requests in by hand.
 */
package com.eldebex.smsparser3.activities;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Binder;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.telephony.SmsManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.internal.telephony.ISms;
import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.database.DatabaseManager;
import com.eldebex.smsparser3.domain.Settings2;
import com.eldebex.smsparser3.model.type.ListTab;
import com.eldebex.smsparser3.model.type.MessageType;
import com.eldebex.smsparser.api.types.TaskType;
import com.eldebex.smsparser3.model.type.ParameterKey;
import com.eldebex.smsparser3.model2.Expression;
import com.eldebex.smsparser3.model2.Extension;
import com.eldebex.smsparser3.model2.Parameter;
import com.eldebex.smsparser3.model2.Task2;
import com.eldebex.smsparser3.model2.Group2;
import com.eldebex.smsparser3.model2.Parser2;
import com.eldebex.smsparser3.model2.ParserHistory;
import com.eldebex.smsparser3.model2.GroupHistory;
import com.eldebex.smsparser3.model2.Variable2;
import com.eldebex.smsparser3.model2.VariableHistory;
import com.eldebex.smsparser3.services.BackgroundService;
import com.eldebex.smsparser3.task.BaseTaskFragment;
import com.eldebex.smsparser3.views.MenuButtonView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Date;

import static com.eldebex.smsparser3.TestSupport.choose;
import static com.eldebex.smsparser3.TestSupport.expression;
import static com.eldebex.smsparser3.TestSupport.findText;
import static com.eldebex.smsparser3.TestSupport.fragment;
import static com.eldebex.smsparser3.TestSupport.idle;
import static com.eldebex.smsparser3.TestSupport.text;
import static com.eldebex.smsparser3.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Tasks as the user makes them: the tasks list's add popup opens TaskActivity on a new task of the
 * picked kind, the editor saves it, and the row's run item runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskActivityTest {
    private Application app;
    /**
     * Set by openEditor and brought back by runFromList; it stays null in tests that never open
     * the editor.
     */
    private ActivityController<MainActivity> mainController;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Both SMS permissions are granted to the app in the shadow, as if the user had accepted
        // them.
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.READ_SMS);
        // a phone that can send SMS
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true);
        // Clears the shadow's last sent message so assertions see only this test's sends; the
        // parameterised test relies on it being null before its valid submit.
        shadowOf(SmsManager.getDefault()).clearLastSentMultipartTextMessageParams();
        // Robolectric has no SMS service behind SmsManager.getDefault(): one that names SIM 1
        ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) Proxy.newProxyInstance(
                ISms.class.getClassLoader(), new Class<?>[]{ISms.class},
                (proxy, method, args) -> method.getReturnType() == int.class ? 1
                        : method.getReturnType() == boolean.class ? false
                        : method.getName().equals("asBinder") ? new Binder() : null));
        Settings2 settings = Settings2.getInstance();
        // commit writes the flag synchronously, so it is in place before the first activity is
        // built.
        settings.prefs.edit().putBoolean(app.getString(R.string.pref_permissions_asked_key), true).commit();
    }

    @Test
    public void sendSmsTaskSavedInTheEditorSendsItsTextWithTheGroupValueFromTheList() throws Exception {
        seedParser();

        TaskActivity editor = openEditor(R.id.menu_send_sms);
        BaseTaskFragment fragment = fragment(editor, BaseTaskFragment.class);
        ((EditText) fragment.getView().findViewById(R.id.editTextCaption)).setText("Report");
        // phone page: a typed number
        tapCell(editor, app.getString(R.string.menu_add_text));
        // Fills the dialog that the add-text cell has just opened.
        typeInDialog(editor, "+15550100");
        // message page: a text and the group
        ((ViewPager) fragment.getView().findViewById(R.id.viewPager)).setCurrentItem(1);
        tapCell(editor, app.getString(R.string.menu_add_text));
        typeInDialog(editor, "Balance:");
        tapCell(editor, "Balance");
        save(editor, fragment);

        runFromList("Report");
        // Sending happens asynchronously; this polls until the shadow has recorded a multipart
        // message.
        waitFor(() -> shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams() != null);
        ShadowSmsManager.TextMultipartParams sent = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        assertEquals("+15550100", sent.getDestinationAddress());
        // The parts are joined, so the check holds however the text was split.
        assertEquals("Balance: 42.50", String.join("", sent.getParts()));
    }

    @Test
    public void notificationTaskShowsItsTitleAndTextFromTheList() throws Exception {
        seedParser();

        TaskActivity editor = openEditor(R.id.menu_notification);
        BaseTaskFragment fragment = fragment(editor, BaseTaskFragment.class);
        ((EditText) fragment.getView().findViewById(R.id.editTextCaption)).setText("Remind");
        ((EditText) fragment.getView().findViewById(R.id.editTextTitle)).setText("Bank");
        tapCell(editor, app.getString(R.string.menu_add_text));
        typeInDialog(editor, "Left:");
        tapCell(editor, "Balance");
        save(editor, fragment);

        runFromList("Remind");
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Polls until a notification appears on the task channel.
        waitFor(() -> taskNotification(manager) != null);
        Notification shown = taskNotification(manager);
        assertEquals("Bank", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Left: 42.50", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void clearVariableTaskPutsTheVariableBackToItsDefaultFromTheList() throws Exception {
        Parser2 parser = seedParser();
        Variable2 spent = parser.variables.iterator().next();

        TaskActivity editor = openEditor(R.id.menu_variable_clear);
        BaseTaskFragment fragment = fragment(editor, BaseTaskFragment.class);
        ((EditText) fragment.getView().findViewById(R.id.editTextCaption)).setText("Reset");
        // The caption text sits inside the row's layout; climbing parents up to the RecyclerView
        // reaches the item view that receives the click.
        View row = findText(fragment.getView(), "Spent");
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        row.performClick();
        save(editor, fragment);

        runFromList("Reset");
        // Polls until findLogValue with 0 reads the default "0".
        waitFor(() -> "0".equals(DatabaseManager.getInstance().findLogValue(spent.getUuid(), 0).value));
        // the earlier value stays in the history behind the reset
        assertEquals("120", DatabaseManager.getInstance().findLogValue(spent.getUuid(), 1).value);
    }

    @Test
    public void parameterisedSmsGoesOutWithTheValueTypedInSmsParamsActivityAndNotEmpty() throws Exception {
        TaskActivity editor = openEditor(R.id.menu_send_sms_params);
        BaseTaskFragment fragment = fragment(editor, BaseTaskFragment.class);
        ((EditText) fragment.getView().findViewById(R.id.editTextCaption)).setText("Top up");
        tapCell(editor, app.getString(R.string.menu_add_text));
        typeInDialog(editor, "+15550199");
        ((ViewPager) fragment.getView().findViewById(R.id.viewPager)).setCurrentItem(1);
        tapCell(editor, app.getString(R.string.menu_add_text));
        typeInDialog(editor, "PAY");
        // The parameter cell opens the same number dialog; the text typed there, Amount, is the
        // hint findHint looks up in SmsParamsActivity.
        tapCell(editor, app.getString(R.string.menu_sms_parameter));
        typeInDialog(editor, "Amount");
        save(editor, fragment);

        runFromList("Top up");
        // The shadow only records the start, so the activity is built by hand from the recorded
        // intent.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(SmsParamsActivity.class.getName(), started.getComponent().getClassName());
        SmsParamsActivity params = Robolectric.buildActivity(SmsParamsActivity.class, started).setup().get();
        EditText amount = (EditText) findHint(params.getWindow().getDecorView(), "Amount");
        // left empty: refused with the field's message, nothing sent
        params.findViewById(R.id.buttonDone).performClick();
        assertEquals(app.getString(R.string.error_required_field), amount.getError().toString());
        assertFalse(params.isFinishing());
        // Still null because setUp cleared the shadow and nothing has been sent.
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams());

        amount.setText("150");
        params.findViewById(R.id.buttonDone).performClick();
        assertTrue(params.isFinishing());
        ShadowSmsManager.TextMultipartParams sent = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        assertEquals("+15550199", sent.getDestinationAddress());
        assertEquals("PAY 150", String.join("", sent.getParts()));
    }

    @Test
    public void taskShortcutThroughBroadcastActivityRunsTheTask() throws Exception {
        Task2 task = new Task2();
        task.caption = "Ask balance";
        task.setType(TaskType.SEND_SMS);
        task.extension = new Extension();
        task.extension.addParameter(ParameterKey.SPLITTER, " ", true);
        task.extension.expression = expression(text("BALANCE"));
        Parameter phone = new Parameter();
        phone.setType(ParameterKey.PHONE);
        phone.expression = expression(text("900"));
        task.extension.attachParameter(phone);
        DatabaseManager.getInstance().saveEntity(task);

        // saving asks the service to publish the tasks as launcher shortcuts
        startRequestedService();
        ShortcutManager shortcuts = app.getSystemService(ShortcutManager.class);
        // Exactly one shortcut, since this is the only saved task.
        assertEquals(1, shortcuts.getDynamicShortcuts().size());
        ShortcutInfo shortcut = shortcuts.getDynamicShortcuts().get(0);
        assertEquals("Ask balance", shortcut.getShortLabel().toString());

        // the launcher starts the shortcut's intent
        Robolectric.buildActivity(BroadcastActivity.class, shortcut.getIntent()).setup();
        // The start request made through the shortcut is carried out by hand, as for the save
        // above.
        startRequestedService();
        waitFor(() -> shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams() != null);
        ShadowSmsManager.TextMultipartParams sent = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        assertEquals("900", sent.getDestinationAddress());
        assertEquals("BALANCE", String.join("", sent.getParts()));
    }

    // --- helpers shared by the tests of this class

    /** Starts the service as the system does for the last startForegroundService call. */
    private void startRequestedService() {
        Intent request = shadowOf(app).getNextStartedService();
        while (shadowOf(app).peekNextStartedService() != null) {
            request = shadowOf(app).getNextStartedService();
        }
        Robolectric.buildService(BackgroundService.class, request).create().startCommand(0, 1);
    }

    /**
     * Depth-first search for the first TextView whose hint equals the given text, checking a node
     * before its children. Views without a hint are skipped, and it returns null when none
     * matches.
     */
    private static View findHint(View view, String hint) {
        if (view instanceof TextView && ((TextView) view).getHint() != null
                && hint.equals(((TextView) view).getHint().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findHint(((ViewGroup) view).getChildAt(i), hint);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The one shown by a task, besides the service's own. */
    private static Notification taskNotification(NotificationManager manager) {
        // Returns the first notification on the task channel. The constant is compared first, so a
        // notification without a channel id does not throw.
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            if ("com.eldebex.smsparser3.TASK".equals(n.getChannelId())) {
                return n;
            }
        }
        return null;
    }

    /** A parser "Bank" whose group "Balance" last read 42.50 and whose variable "Spent" holds 120. */
    private static Parser2 seedParser() {
        // Saves the parser first, then one SMS log dated now that refers to it by uuid. The log's
        // group and variable history items point back to the log through parserHistory.
        Parser2 parser = new Parser2();
        parser.caption = "Bank";
        Group2 group = new Group2();
        group.caption = "Balance";
        group.defaultValue = "";
        // An empty expression: Balance's value comes from the log below, not from parsing a
        // message.
        group.expression = new Expression();
        parser.addGroup(group);
        Variable2 variable = new Variable2();
        variable.caption = "Spent";
        variable.defaultValue = "0";
        variable.expression = new Expression();
        parser.addVariable(variable);
        DatabaseManager.getInstance().saveEntity(parser);
        ParserHistory log = new ParserHistory();
        log.parserId = parser.getUuid();
        log.date = new Date();
        log.message = "Balance 42.50";
        log.setType(MessageType.SMS);
        GroupHistory item = new GroupHistory();
        item.groupId = group.getUuid();
        item.value = "42.50";
        // Each history item links back to its log before the log is saved.
        item.parserHistory = log;
        log.groupHistories = new ArrayList<>();
        log.groupHistories.add(item);
        VariableHistory value = new VariableHistory();
        value.variableId = variable.getUuid();
        value.value = "120";
        value.parserHistory = log;
        log.variableHistories = new ArrayList<>();
        log.variableHistories.add(value);
        DatabaseManager.getInstance().saveLog(log);
        return parser;
    }

    /** Opens the tasks list, taps add and picks the kind; returns the editor it starts. */
    private TaskActivity openEditor(int kindItem) throws Exception {
        Intent intent = new Intent(app, MainActivity.class)
                .putExtra("com.eldebex.smsparser3.extra.POSITION", ListTab.TASKS.ordinal());
        mainController = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity main = mainController.get();
        idle();
        shadowOf(main).clickMenuItem(R.id.menu_add);
        choose(kindItem);
        Intent started = shadowOf(main).getNextStartedActivity();
        mainController.pause().stop();
        TaskActivity editor = Robolectric.buildActivity(TaskActivity.class, started).setup().get();
        // Returns only after the editor's view model has loaded.
        waitFor(() -> editor.viewModel.loaded);
        return editor;
    }

    /** Taps the bottom toolbar's button with this label. */
    private void tapCell(TaskActivity editor, String label) throws Exception {
        ViewPager tabs = editor.getWindow().getDecorView().findViewById(R.id.viewPagerButtons);
        MenuButtonView button = null;
        // Walks the toolbar pages in order and stops at the first one whose pager holds a button
        // with the label.
        for (int i = 0; button == null && i < tabs.getAdapter().getCount(); i++) {
            // the user swipes through the toolbar's tabs to the one holding the button
            tabs.setCurrentItem(i, false);
            idle();
            button = findButton(tabs, label);
        }
        // An AssertionError fails the test with the label that was not found.
        if (button == null) {
            throw new AssertionError("no button " + label);
        }
        button.performClick();
        // the click animation ends before the action is reported
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        idle();
    }

    /**
     * A MenuButtonView ends its branch: it is returned only when its textViewButton reads the
     * label, and its children are never searched.
     */
    private static MenuButtonView findButton(View view, String label) {
        if (view instanceof MenuButtonView) {
            TextView text = view.findViewById(R.id.textViewButton);
            return label.equals(text.getText().toString()) ? (MenuButtonView) view : null;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                MenuButtonView found = findButton(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Expects the fragment tagged "dialog" to be open after idle. It types into that dialog's
     * editTextNumber field, even for free text, presses its DONE and idles again.
     */
    private void typeInDialog(TaskActivity editor, String text) throws Exception {
        idle();
        DialogFragment dialog = (DialogFragment) editor.getSupportFragmentManager().findFragmentByTag("dialog");
        View content = dialog.getDialog().getWindow().getDecorView();
        ((EditText) content.findViewById(R.id.editTextNumber)).setText(text);
        content.findViewById(R.id.buttonDone).performClick();
        idle();
    }

    /**
     * Taps the fragment's DONE and waits until TaskActivity finishes.
     */
    private void save(TaskActivity editor, BaseTaskFragment fragment) throws Exception {
        fragment.getView().findViewById(R.id.buttonDone).performClick();
        waitFor(editor::isFinishing);
    }

    /** Back on the tasks list: the row with this caption, its menu, run. */
    private void runFromList(String caption) throws Exception {
        // Brings back the MainActivity stopped in openEditor, so the list shows the newly saved
        // task.
        mainController.restart().start().resume();
        MainActivity main = mainController.get();
        // Polls until the list shows the caption.
        waitFor(() -> findText(main.getWindow().getDecorView(), caption) != null);
        View row = findText(main.getWindow().getDecorView(), caption);
        // Climbs from the caption to the nearest ancestor that contains the row's menu button.
        while (row.findViewById(R.id.buttonItemMenu) == null) {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.buttonItemMenu).performClick();
        choose(R.id.menu_run);
    }
}
