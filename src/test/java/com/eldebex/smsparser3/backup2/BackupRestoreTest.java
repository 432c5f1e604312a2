/*
 * Tests the backup screen and the restore task against the DatabaseManager database and the backup
 * files kept in SmsParser/Backup on external storage. Each test starts from the "Balance 150" SMS
 * parsed by WidgetBackupData. It backs up either through BackupActivity's tabs or directly through
 * BackupViewModel, then restores through RestoreFragment's buttons or by running RestoreTask with
 * a callback. The helpers open the activity, move its ViewPager to a tab, and find the tab
 * fragments among the top-level fragments' child fragment managers.
 */
package com.eldebex.smsparser3.backup2;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.CheckBox;

import com.eldebex.smsparser.api.types.StatisticCalculationType;
import com.eldebex.smsparser.api.types.StatisticType;
import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.activities.BackupActivity;
import com.eldebex.smsparser3.activities.ParserSmsInbox;
import com.eldebex.smsparser3.activities.WidgetBackupData;
import com.eldebex.smsparser3.backup.Backup;
import com.eldebex.smsparser3.database.DatabaseManager;
import com.eldebex.smsparser3.domain.Settings2;
import com.eldebex.smsparser3.model2.Expression;
import com.eldebex.smsparser3.model.RestoreParams;
import com.eldebex.smsparser3.model.type.SmsScope;
import com.eldebex.smsparser3.model2.Parser2;
import com.eldebex.smsparser3.model2.ParserHistory;
import com.eldebex.smsparser3.model2.Profile;
import com.eldebex.smsparser3.model2.Statistic2;
import com.eldebex.smsparser3.model2.Widget;
import com.eldebex.smsparser3.viewModels.BackupViewModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static com.eldebex.smsparser3.activities.WidgetBackupData.clickFirstRow;
import static com.eldebex.smsparser3.TestSupport.confirm;
import static com.eldebex.smsparser3.TestSupport.idle;
import static com.eldebex.smsparser3.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {
    private DatabaseManager db;
    private WidgetBackupData data;

    @Before
    public void setUp() throws Exception {
        // Reading and writing the backup folder on shared storage needs both permissions.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // the phone's shared storage is mounted
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        data = new WidgetBackupData();
        data.receiveSms("Balance 150");
        db = DatabaseManager.getInstance();
    }

    @Test
    public void fullBackupRestoresTheTickedSectionsAndTheSetting() throws Exception {
        // The profile's schedule and task expressions get empty operand lists, so it is saved with
        // nothing to schedule or run.
        Profile profile = new Profile();
        profile.caption = "Morning";
        profile.scheduleExpression = new Expression();
        profile.scheduleExpression.operands = new ArrayList<>();
        profile.taskExpression = new Expression();
        profile.taskExpression.operands = new ArrayList<>();
        db.saveEntity(profile);
        Statistic2 statistic = new Statistic2();
        statistic.caption = "Spent";
        // Index 1 picks the second constant of each enum.
        statistic.setType(StatisticType.values()[1]);
        statistic.setCalculationType(StatisticCalculationType.values()[1]);
        statistic.expression = new Expression();
        db.saveEntity(statistic);
        Widget widget = new Widget();
        widget.widgetId = 5;
        widget.expression = new Expression();
        db.saveEntity(widget);
        // The setting is saved as 50 before the backup and set to 1000 afterwards, so only the
        // restore can bring back 50.
        setHistorySize("50");

        BackupActivity activity = open();
        BackupDataFragment backup = child(activity, BackupDataFragment.class);
        // performClick toggles a box, so only boxes not already ticked are clicked; clicking a
        // ticked one would untick its section.
        for (CheckBox box : new CheckBox[]{backup.parsersCheckBox, backup.historiesCheckBox, backup.profilesCheckBox,
                backup.statisticCheckBox, backup.widgetsCheckBox, backup.settingsCheckBox}) {
            if (!box.isChecked()) box.performClick();
        }
        backup.captionField.setText("full");
        activity.findViewById(R.id.buttonBackupData).performClick();
        // A finished backup closes the activity, and exactly one file must then exist.
        waitFor(activity::isFinishing);
        assertEquals(1, backupFiles().length);

        // the database is emptied
        for (Parser2 p : db.getAllParsers()) db.deleteEntity(p);
        db.deleteEntity(data.task);
        db.deleteEntity(profile);
        db.deleteEntity(statistic);
        db.deleteEntity(widget);
        setHistorySize("1000");

        // restoreTab waits until the list holds at least one backup, so index 0 exists.
        final RestoreFragment restore = restoreTab(open());
        Backup listed = restore.items.get(0);
        // The listed entry must report every one of these flags as set.
        assertTrue(listed.compressed && listed.encrypted && listed.deleted && listed.exported && listed.locked && listed.imported);
        clickFirstRow(restore.getView(), restore.adapter);
        // Clicking toggles the widgets box; the assertion below expects no widget bindings after
        // the restore.
        restore.getView().findViewById(R.id.checkBoxRestoreWidgets).performClick();
        restore.getView().findViewById(R.id.buttonRestoreData).performClick();
        // The history size returning to 50 signals that the restore has written the settings;
        // idle() then lets the remaining work finish.
        waitFor(() -> Settings2.getInstance().getHistorySize() == 50);
        idle();

        // The parser comes back under its original uuid because this restore is not run "as new".
        assertEquals(data.parser.getUuid(), db.getAllParsers().get(0).getUuid());
        assertEquals(1, db.findLogsByParser(data.parser.getUuid()).size());
        assertEquals(1, db.getAllWidgetConfigs().size());
        assertEquals(1, db.getAllScheduledJobs().size());
        assertEquals(1, db.getAllVariableEntries().size());
        // Bindings stay at 0 while widget configs, scheduled jobs and variable entries come back
        // as 1 each.
        assertEquals(0, db.getAllWidgetBindings().size());
        assertEquals(50, Settings2.getInstance().getHistorySize());
    }

    @Test
    public void parserBackupRestoresAsNewAndItsFileCanBeDeleted() throws Exception {
        BackupActivity activity = open();
        ViewPager pager = activity.findViewById(R.id.viewPager);
        // Page 1 holds the parser tab; idling lets the pager create it before child() searches for
        // it.
        pager.setCurrentItem(1);
        idle();
        final BackupParserFragment parserTab = child(activity, BackupParserFragment.class);
        // The tab's adapter is set up asynchronously, so the row click waits until it exists.
        waitFor(() -> parserTab.parserAdapter != null);
        clickFirstRow(parserTab.getView(), parserTab.parserAdapter);
        // Choosing the parser fills the caption with its own caption.
        assertEquals("Bank", parserTab.captionField.getText().toString());
        parserTab.getView().findViewById(R.id.buttonBackupData).performClick();
        waitFor(activity::isFinishing);

        final RestoreFragment restore = restoreTab(open());
        clickFirstRow(restore.getView(), restore.adapter);
        // Restoring as new adds a second parser with the same caption but a new uuid, so the wait
        // is for two parsers.
        restore.getView().findViewById(R.id.checkBoxRestoreAsNew).performClick();
        restore.getView().findViewById(R.id.buttonRestoreData).performClick();
        waitFor(() -> db.getAllParsers().size() == 2);
        List<Parser2> parsers = db.getAllParsers();
        assertEquals(2, parsers.size());
        assertEquals(parsers.get(0).caption, parsers.get(1).caption);
        assertNotEquals(parsers.get(0).getUuid(), parsers.get(1).getUuid());

        // Delete asks for confirmation; after confirm() the list empties and the file is gone from
        // storage.
        restore.getView().findViewById(R.id.buttonDeleteData).performClick();
        idle();
        confirm(restore.getActivity());
        waitFor(() -> restore.items.isEmpty());
        assertTrue(restore.items.isEmpty());
        assertEquals(0, backupFiles().length);
    }

    @Test
    public void backupWithoutCaptionIsRefused() throws Exception {
        BackupActivity activity = open();
        BackupDataFragment backup = child(activity, BackupDataFragment.class);
        activity.findViewById(R.id.buttonBackupData).performClick();
        idle();
        assertEquals(activity.getString(R.string.error_required_field), backup.captionField.getError().toString());
        assertFalse(activity.isFinishing());
        assertEquals(0, backupFiles().length);
    }

    @Test
    public void aRestoreThatFailsLeavesTheParsersAsTheyWereAndSaysSo() throws Exception {
        // a backup of the parsers alone: it has no statistics section
        String path = backupParsers();
        Parser2 stored = db.getAllParsers().get(0);
        stored.caption = "Bank, edited";
        db.saveEntity(stored);

        // Asking for statistics from a file without them makes the restore fail. The edited
        // caption proves the parsers were not replaced, and the toast joins the error and
        // error_restore strings with a space.
        RestoreParams params = restoreParams(path);
        params.restoreParsers = true;
        params.restoreStatistics = true;
        restore(params);

        assertEquals(1, db.getAllParsers().size());
        assertEquals("Bank, edited", db.getAllParsers().get(0).caption);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error) + " "
                + RuntimeEnvironment.getApplication().getString(R.string.error_restore), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void parsingAfterARestoreWithoutParsersParsesTheInboxForTheStoredParsers() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_SMS);
        // A one-minute-old "Balance 200" from 900 sits in the inbox when the restore asks to parse
        // SMS.
        ParserSmsInbox.install().add("900", "Balance 200", System.currentTimeMillis() - 60000);
        String path = backupParsers();

        RestoreParams params = restoreParams(path);
        // Only parsing is requested, not a parser restore, so the stored parser is the one that
        // parses the inbox.
        params.parseSms = true;
        restore(params);

        List<ParserHistory> logs = db.findLogsByParser(data.parser.getUuid());
        // Exactly one log is expected for the parser, and it is the inbox message.
        assertEquals(1, logs.size());
        assertEquals("Balance 200", logs.get(0).message);
    }

    /** Writes a backup of the parsers alone and returns its file's path. */
    private static String backupParsers() throws Exception {
        // Only the parsers section is selected; the null callback means completion is detected by
        // polling for the file.
        BackupViewModel.BackupSelection selection = new BackupViewModel.BackupSelection();
        selection.parsers = true;
        selection.fileName = "parsers";
        BackupViewModel.backup(selection, null);
        waitFor(() -> backupFiles().length == 1);
        return backupFiles()[0].getAbsolutePath();
    }

    private static RestoreParams restoreParams(String path) {
        RestoreParams params = new RestoreParams();
        params.path = path;
        // The restore covers SMS of every scope.
        params.type = SmsScope.ALL.code;
        return params;
    }

    /** Runs the restore as RestoreFragment starts it, until its listener hears it has ended. */
    private static void restore(RestoreParams params) throws Exception {
        // A one-element array lets the anonymous callback set a flag that the lambda below can
        // read.
        final boolean[] complete = {false};
        new BackupViewModel.RestoreTask(RuntimeEnvironment.getApplication(), new BackupViewModel.BackupCallback() {
            @Override
            public void onProgress(String message) {
            }

            @Override
            public void onComplete() {
                complete[0] = true;
            }
        }).execute(params);
        waitFor(() -> complete[0]);
    }

    private static void setHistorySize(String size) {
        Settings2 settings = Settings2.getInstance();
        // commit() writes synchronously, so the new value is in place before the next step reads
        // it.
        settings.prefs.edit().putString(RuntimeEnvironment.getApplication().getString(R.string.pref_history_size_key), size).commit();
    }

    private static File[] backupFiles() {
        // listFiles() returns null when the folder does not exist yet, which is mapped to an empty
        // array so length checks work before any backup.
        File[] files = new File(Environment.getExternalStorageDirectory(), "SmsParser/Backup").listFiles();
        return files == null ? new File[0] : files;
    }

    /** Opens the backup screen as the drawer does. */
    private static BackupActivity open() throws Exception {
        // setup() takes the activity through create, start and resume.
        BackupActivity activity = Robolectric.buildActivity(BackupActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), BackupActivity.class)).setup().get();
        idle();
        return activity;
    }

    private static RestoreFragment restoreTab(BackupActivity activity) throws Exception {
        ViewPager pager = activity.findViewById(R.id.viewPager);
        // Page 2 holds the restore tab.
        pager.setCurrentItem(2);
        idle();
        final RestoreFragment restore = child(activity, RestoreFragment.class);
        waitFor(() -> restore.items != null && !restore.items.isEmpty());
        return restore;
    }

    /**
     * Searches one level down: the tabs live in each top-level fragment's child fragment manager.
     * Returns the first match and fails if there is none.
     */
    private static <T extends Fragment> T child(BackupActivity activity, Class<T> type) {
        for (Fragment tabs : activity.getSupportFragmentManager().getFragments()) {
            for (Fragment f : tabs.getChildFragmentManager().getFragments()) {
                if (type.isInstance(f)) return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }
}
