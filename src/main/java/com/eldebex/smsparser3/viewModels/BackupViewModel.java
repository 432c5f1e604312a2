/*
 * Backs up and restores the app's stored data (parsers, parser histories, tasks with profiles,
 * widgets, statistics and settings) on AsyncTask background threads. backup and backupParser
 * collect database records into a Backup object and hand it to the file storage, and run a
 * Runnable when done. RestoreTask works in two phases. First it reads the backup file and converts
 * every selected section into model objects, sharing one id remap table across sections. Then it
 * writes each section to the database and preferences, and it can re-parse the SMS inbox to
 * rebuild parser histories. Progress messages and completion go to a BackupCallback on the main
 * thread.
 */
package com.eldebex.smsparser3.viewModels;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.model.type.MessageType;
import com.eldebex.smsparser3.model.type.SmsScope;
import com.eldebex.smsparser3.database.DatabaseManager;
import com.eldebex.smsparser3.domain.App;
import com.eldebex.smsparser3.domain.Settings2;
import com.eldebex.smsparser3.model.DatedEntry;
import com.eldebex.smsparser3.model.RestoreParams;
import com.eldebex.smsparser3.backup.Backup;
import com.eldebex.smsparser3.sort.DatedEntryDateComparator;
import com.eldebex.smsparser3.model2.Parser2;
import com.eldebex.smsparser3.model2.ParserHistory;
import com.eldebex.smsparser3.model2.Phone2;
import com.eldebex.smsparser3.model2.Profile;
import com.eldebex.smsparser3.model2.Statistic2;
import com.eldebex.smsparser3.model2.Task2;
import com.eldebex.smsparser3.model2.Widget;
import com.eldebex.smsparser3.util.SmsGateway;
import com.eldebex.smsparser3.util.ToastNotifier;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BackupViewModel extends AndroidViewModel {
    /*** Life cycle ***/
    public BackupViewModel(Application app) {
        super(app);
    }

    /*** Database statements ***/
    public static void backup(final BackupSelection selection, Runnable onDone) {
        // Collects only the sections whose flags are set in the selection, saves them as one file
        // and then runs onDone on the main thread; onDone may be null.
        new BackupTask(onDone).execute(selection);
    }

    public static void backupParser(final ParserRequest selection, Runnable onDone) {
        // Saves one parser, and optionally its history, as a parser-scoped backup, then runs
        // onDone on the main thread.
        new ParserBackupTask(onDone).execute(selection);
    }

    /***
     * BACKUP/RESTORE
     ***/
    public interface BackupCallback {
        /**
         * Called on the main thread with a localized status line, once per published progress
         * step.
         */
        void onProgress(String message);
        /**
         * Called once the restore has ended, whether it succeeded or failed.
         */
        void onComplete();
    }

    /**
     * Restores the sections flagged in RestoreParams from a backup file; the file path is also
     * taken from RestoreParams. Only the first params object passed to execute is used.
     */
    static public final class RestoreTask extends AsyncTask<RestoreParams, String, Void> {
        /*** Variables and members ***/
        private WeakReference<Context> contextRef;
        /**
         * May be null, in which case progress and completion are not reported.
         */
        private BackupCallback listener;
        /**
         * Set by doInBackground when any exception ends the restore, and read in onPostExecute on
         * the main thread to decide whether to show the error toast.
         */
        private boolean failed;

        /*** Life cycle ***/
        public RestoreTask(Context context, BackupCallback listener) {
            // Held weakly so that the task does not keep the caller's context alive; it is used
            // only for string lookups while the task runs.
            contextRef = new WeakReference<>(context);
            this.listener = listener;
        }

        /*** AsyncTask ***/
        @Override
        final protected Void doInBackground(RestoreParams... selections) {
            RestoreParams selection = selections[0];
            try {
                Context context = contextRef.get();
                // Collects id mappings produced while objects are loaded. Each section gets the
                // mappings from all sections read before it, so the read order below (parsers,
                // histories, tasks, profiles, widgets, settings, statistics) is what lets later
                // sections resolve references to earlier ones.
                HashMap<String, String> remapTable = new HashMap<>();

                //read all objects
                Map<String, Object> source = App.getFileStorage().readBackup(selection.path);
                // A backup with no Version key is treated as version 0. The stored number is cast
                // to Double and truncated with intValue, so for example 3.0 gives 3.
                int version = 0;
                if (source.containsKey("Version"))
                    version = ((Double)source.get("Version")).intValue();
                ArrayList<Parser2> parsers = null;
                if (selection.restoreParsers) {
                    parsers = new ArrayList<>();
                    // The section is cast straight to a list of maps, one map per parser; a
                    // missing section leaves srcList null.
                    ArrayList<Map> srcList = (ArrayList<Map>) source.get("Parsers");
                    for (Map dict : srcList) {
                        Parser2 o = new Parser2();
                        // Only parsers and histories receive the restoreAsNew flag. The other sections
                        // rely on the mappings already in the table.
                        remapTable.putAll(o.fromMap(version, dict, selection.restoreAsNew, remapTable));
                        parsers.add(o);
                    }
                }
                ArrayList<ParserHistory> parserHistories = null;
                if (selection.restoreParserHistories) {
                    parserHistories = new ArrayList<>();
                    ArrayList<Map> srcList = (ArrayList<Map>) source.get("ParserHistories");
                    for (Map dict : srcList) {
                        ParserHistory o = new ParserHistory();
                        remapTable.putAll(o.fromMap(dict, selection.restoreAsNew, remapTable));
                        parserHistories.add(o);
                    }
                }
                ArrayList<Task2> tasks = null;
                ArrayList<Profile> profiles = null;
                if (selection.restoreProfiles) {
                    tasks = new ArrayList<>();
                    // Tasks are loaded before profiles so that the profiles' fromMap already sees
                    // the task mappings.
                    ArrayList<Map> srcList = (ArrayList<Map>) source.get("Tasks");
                    for (Map dict : srcList) {
                        Task2 o = new Task2();
                        remapTable.putAll(o.loadFromMap(version, dict, remapTable));
                        tasks.add(o);
                    }
                    profiles = new ArrayList<>();
                    srcList = (ArrayList<Map>) source.get("Profiles");
                    for (Map dict : srcList) {
                        Profile o = new Profile();
                        remapTable.putAll(o.fromMap(version, dict, remapTable));
                        profiles.add(o);
                    }
                }
                ArrayList<Widget> widgets = null;
                if (selection.restoreWidgets) {
                    widgets = new ArrayList<>();
                    ArrayList<Map> srcList = (ArrayList<Map>) source.get("Widgets");
                    for (Map dict : srcList) {
                        Widget o = new Widget();
                        remapTable.putAll(o.loadFromMap(version, dict, remapTable));
                        widgets.add(o);
                    }
                }
                com.eldebex.smsparser3.backup.Settings2 settings2 = null;
                if (selection.restoreSettings) {
                    // Settings are a single map rather than a list, and they fill one backup
                    // Settings2 object that is written to the shared preferences later.
                    Map<String, Object> dict = (Map<String, Object>) source.get("Settings");
                    settings2 = new com.eldebex.smsparser3.backup.Settings2();
                    settings2.fillFrom(dict, remapTable);
                }
                ArrayList<Statistic2> statistics = null;
                if (selection.restoreStatistics) {
                    statistics = new ArrayList<>();
                    ArrayList<Map> srcList = (ArrayList<Map>) source.get("Statistics");
                    for (Map dict : srcList) {
                        Statistic2 o = new Statistic2();
                        remapTable.putAll(o.loadFromMap(version, dict, remapTable));
                        statistics.add(o);
                    }
                }
                // Database writes start here. Every section has already been read, so a failure
                // in those reads leaves the database unchanged.
                if (selection.restoreParsers) {
                    publishProgress(context.getString(R.string.message_parsers_restoring));
                    // With the ALL scope, every existing parser is deleted before the restored
                    // ones are saved, so the result matches the backup. With any other scope, the
                    // restored parsers are saved alongside the existing ones.
                    if (selection.type == SmsScope.ALL.code) {
                        List<Parser2> allParsers = DatabaseManager.getInstance().getAllParsers();
                        for (Parser2 o : allParsers) {
                            DatabaseManager.getInstance().deleteEntity(o);
                        }
                    }
                    for (Parser2 parser2 : parsers) {
                        DatabaseManager.getInstance().saveEntity(parser2);
                    }
                }
                // Histories are written only after parsers, following the same delete-then-save
                // rule for the ALL scope.
                if (selection.restoreParserHistories) {
                    publishProgress(context.getString(R.string.message_history_restoring));
                    if (selection.type == SmsScope.ALL.code) {
                        List<ParserHistory> allLogs = DatabaseManager.getInstance().getAllLogs();
                        for (ParserHistory o : allLogs) {
                            DatabaseManager.getInstance().deleteLog(o);
                        }
                    }
                    for (ParserHistory parserHistory : parserHistories) {
                        DatabaseManager.getInstance().saveLog(parserHistory);
                    }
                }
                if (selection.restoreProfiles) {
                    publishProgress(context.getString(R.string.message_profiles_restoring));
                    // With the ALL scope, both existing profiles and existing tasks are cleared.
                    // Tasks are then saved before profiles, the same order in which they were
                    // read.
                    if (selection.type == SmsScope.ALL.code) {
                        List<Profile> allProfiles = DatabaseManager.getInstance().getAllScheduledJobs();
                        for (Profile o : allProfiles) {
                            DatabaseManager.getInstance().deleteEntity(o);
                        }
                        List<Task2> allTasks = DatabaseManager.getInstance().getAllWidgetConfigs();
                        for (Task2 o : allTasks) {
                            DatabaseManager.getInstance().deleteEntity(o);
                        }
                    }
                    for (Task2 task2 : tasks) {
                        DatabaseManager.getInstance().saveEntity(task2);
                    }
                    for (Profile profile : profiles) {
                        DatabaseManager.getInstance().saveEntity(profile);
                    }
                }
                if (selection.restoreStatistics) {
                    publishProgress(context.getString(R.string.message_statistics_restoring));
                    if (selection.type == SmsScope.ALL.code) {
                        List<Statistic2> allStatistics = DatabaseManager.getInstance().getAllVariableEntries();
                        for (Statistic2 o : allStatistics) {
                            DatabaseManager.getInstance().deleteEntity(o);
                        }
                    }
                    for (Statistic2 statistic : statistics) {
                        DatabaseManager.getInstance().saveEntity(statistic);
                    }
                }
                if (selection.restoreWidgets) {
                    publishProgress(context.getString(R.string.message_widgets_restoring));
                    if (selection.type == SmsScope.ALL.code) {
                        List<Widget> allWidgets = DatabaseManager.getInstance().getAllWidgetBindings();
                        for (Widget o : allWidgets) {
                            DatabaseManager.getInstance().deleteEntity(o);
                        }
                    }
                    for (Widget widget : widgets) {
                        DatabaseManager.getInstance().saveEntity(widget);
                    }
                }
                if (selection.restoreSettings) {
                    publishProgress(context.getString(R.string.message_settings_restoring));
                    //write restored settings to the shared preferences
                    Settings2 appSettings = Settings2.getInstance();
                    // Each preference is written with its own editor and apply call, re-fetching
                    // the Settings2 singleton each time. The language goes through setLanguage
                    // instead of a direct preference write.
                    SharedPreferences.Editor editor = appSettings.prefs.edit();
                    editor.putBoolean(appSettings.getContext().getString(R.string.pref_show_values_key), settings2.hideValues);
                    editor.apply();
                    appSettings = Settings2.getInstance();
                    editor = appSettings.prefs.edit();
                    editor.putBoolean(appSettings.getContext().getString(R.string.pref_show_images_key), settings2.hideImages);
                    editor.apply();
                    appSettings = Settings2.getInstance();
                    editor = appSettings.prefs.edit();
                    editor.putBoolean(appSettings.getContext().getString(R.string.pref_show_sms_notification_key), settings2.showSmsNotification);
                    editor.apply();
                    Settings2.getInstance().setLanguage(settings2.language);
                    appSettings = Settings2.getInstance();
                    editor = appSettings.prefs.edit();
                    editor.putString(appSettings.getContext().getString(R.string.pref_theme_key), settings2.theme);
                    editor.apply();
                    appSettings = Settings2.getInstance();
                    editor = appSettings.prefs.edit();
                    // The history size is stored as a string preference, so the number is
                    // converted with String.valueOf; for example 50 becomes "50".
                    editor.putString(appSettings.getContext().getString(R.string.pref_history_size_key), String.valueOf(settings2.historySize));
                    editor.apply();
                    appSettings = Settings2.getInstance();
                    editor = appSettings.prefs.edit();
                    editor.putBoolean(appSettings.getContext().getString(R.string.pref_show_notification_key), settings2.showNotification);
                    editor.apply();
                    appSettings = Settings2.getInstance();
                    editor = appSettings.prefs.edit();
                    editor.putBoolean(appSettings.getContext().getString(R.string.pref_hide_notification_icon_key), settings2.hideNotificationIcon);
                    editor.apply();
                }
                // Walks the parsers restored above, or the stored ones when parsers were not
                // restored.
                if (selection.parseSms) {
                    // Counts successfully parsed messages across all parsers and is never reset
                    // between parsers. The total shown next to it is the current parser's inbox
                    // list size.
                    Integer progress = 0;
                    for (Parser2 parser : parsers != null ? parsers : DatabaseManager.getInstance().getAllParsers()) {
                        //restore history
                        DatabaseManager.getInstance().deleteLogsByParser(parser.getUuid());
                        ArrayList<String> phones = new ArrayList<>();
                        if (parser.phones != null) {
                            for (Phone2 phone : parser.phones)
                                phones.add(phone.value);
                            SmsGateway smsGateway = App.getSmsGateway();
                            //read all inbox messages and restore parser history
                            ArrayList<DatedEntry> messageInboxList = smsGateway.queryInboxLimited(phones, Integer.MAX_VALUE);
                            // Messages are parsed in the order DatedEntryDateComparator gives, so
                            // history entries are produced in date order.
                            Collections.sort(messageInboxList, new DatedEntryDateComparator());
                            if (messageInboxList.size() > 0) {
                                for (DatedEntry message : messageInboxList) {
                                    // Only messages that parseMessage accepts raise the counter
                                    // and publish a progress line; messages it rejects are passed
                                    // over silently.
                                    if (smsGateway.parseMessage(message, parser, MessageType.SMS)) {
                                        progress++;
                                        publishProgress(String.format(context.getString(R.string.message_sms_parsed), progress, messageInboxList.size()));
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception ends the restore where it happened. Sections already written stay
                // written, and onPostExecute reports the failure.
                ThrowableExtension.printStackTrace(e);
                failed = true;
            }
            return null;
        }
        @Override
        final protected void onProgressUpdate(String... values) {
            if (listener != null) {
                // Only the first value is forwarded, because each publishProgress call in
                // doInBackground passes exactly one string.
                listener.onProgress(values[0]);
            }
        }
        @Override
        final protected void onPostExecute(Void result) {
            if (failed) {
                // The error toast comes before onComplete, so the callback runs on both success
                // and failure.
                ToastNotifier.getInstance().showResourceError(R.string.error_restore);
            }
            if (listener != null) {
                listener.onComplete();
            }
        }
    }

    /**
     * Builds a full-scope backup from the current database contents, according to the flags in a
     * BackupSelection.
     */
    private static final class BackupTask extends AsyncTask<BackupSelection, Void, Void> {
        /*** Variables and Members ***/
        private Runnable listener;

        /*** Life cycle ***/
        BackupTask(Runnable listener) {
            this.listener = listener;
        }

        /*** AsyncTask ***/
        @Override
        protected final Void doInBackground(BackupSelection... selections) {
            BackupSelection selection = selections[0];
            // The scope is always ALL, even when only some sections are selected. Sections whose
            // flags are off keep whatever value the Backup constructor leaves them with.
            Backup backup = new Backup(selection.fileName, SmsScope.ALL);
            if (selection.parsers) {
                backup.parsers = DatabaseManager.getInstance().getAllParsers();
            }
            if (selection.histories) {
                backup.parserHistories = DatabaseManager.getInstance().getAllLogs();
            }
            if (selection.tasksAndProfiles) {
                // The task list comes from getAllWidgetConfigs and the profile list from
                // getAllScheduledJobs; RestoreTask uses the same two queries when it clears data
                // under the ALL scope.
                backup.tasks = DatabaseManager.getInstance().getAllWidgetConfigs();
                backup.profiles = DatabaseManager.getInstance().getAllScheduledJobs();
            }
            if (selection.widgets) {
                backup.widgets = DatabaseManager.getInstance().getAllWidgetBindings();
            }
            if (selection.statistics) {
                backup.statistics = DatabaseManager.getInstance().getAllVariableEntries();
            }
            if (selection.settings) {
                // Takes a snapshot of the current preference values into the backup's own
                // Settings2 type. The constructor arguments follow the order of the getters.
                backup.settings = new com.eldebex.smsparser3.backup.Settings2(
                        Settings2.getInstance().isHideValues(),
                        Settings2.getInstance().isHideImages(),
                        Settings2.getInstance().isShowSmsNotification(),
                        Settings2.getInstance().getLanguage(),
                        Settings2.getInstance().getTheme(),
                        Settings2.getInstance().getHistorySize(),
                        Settings2.getInstance().isShowNotification(),
                        Settings2.getInstance().isHideNotificationIcon());
            }
            // The file is written only if the task was not cancelled while the sections were being
            // gathered. onPostExecute still runs the listener when the task was not cancelled.
            if (!this.isCancelled()) {
                App.getFileStorage().saveBackup(backup);
            }
            return null;
        }
        @Override
        protected final void onPostExecute(Void result) {
            if (listener != null) {
                listener.run();
            }
        }
    }

    /**
     * Backs up a single parser, found by id, under the PARSER scope. The file is named after the
     * parser name given in the request.
     */
    private static final class ParserBackupTask extends AsyncTask<ParserRequest, Void, Void> {
        /*** Variables and members ***/
        private Runnable onDone;

        /*** Life cycle ***/
        ParserBackupTask(Runnable onDone) {
            this.onDone = onDone;
        }

        /***
         * AsyncTask
         ***/
        @Override
        protected final Void doInBackground(ParserRequest... selections) {
            ParserRequest selection = selections[0];
            String parserId = selection.parserId;
            boolean history = selection.withHistory;
            Parser2 parser2 = DatabaseManager.getInstance().findParser(parserId);
            Backup backup = new Backup(selection.parserName, SmsScope.PARSER);
            backup.parsers = new ArrayList<>();
            // The backup's parser list is always a new list holding exactly this one parser.
            backup.parsers.add(parser2);
            if (history) {
                // The history included is only the logs belonging to this parser's id.
                backup.parserHistories = DatabaseManager.getInstance().findLogsByParser(parserId);
            }
            if (!this.isCancelled()) {
                App.getFileStorage().saveBackup(backup);
            }
            return null;
        }
        @Override
        protected final void onPostExecute(Void result) {
            if (onDone != null) {
                onDone.run();
            }
        }
    }

    /**
     * Flags that choose which sections backup writes, plus the name of the output file. All flags
     * default to false, so a new selection writes no sections.
     */
    public final static class BackupSelection {
        /*** Variables and members ***/
        public boolean parsers;
        public boolean histories;
        public boolean tasksAndProfiles;
        public boolean widgets;
        public boolean statistics;
        public boolean settings;
        public String fileName;
    }

    /**
     * Names the parser to export and says whether its history goes with it. parserName becomes the
     * backup's file name.
     */
    public final static class ParserRequest {
        /*** Variables and members ***/
        public String parserId;
        public boolean withHistory;
        public String parserName;
    }
}
