/*
 * Runs the app's background work in an Android service. Static request methods put an action
 * string and an extra into an Intent and start the service, as a foreground service from API 26.
 * onStartCommand runs on the main thread and maps each action to a Handler subclass built on the
 * one HandlerThread's looper, so those jobs run one at a time in the order they were posted;
 * UPDATE_SHORTCUTS is the exception and runs inline. The handlers read the DatabaseManager
 * singleton and pass results to app-wide helpers for alarms, action dispatch, widgets and
 * extension updates. Bound clients reach the instance through LocalBinder and post widget,
 * notification and reset jobs to the same queue; onCreate must start the thread before any handler
 * is built on it.
 */
package com.eldebex.smsparser3.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.eldebex.smsparser.api.types.ReasonType;
import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.activities.BroadcastActivity;
import com.eldebex.smsparser3.database.DatabaseManager;
import com.eldebex.smsparser3.domain.App;
import com.eldebex.smsparser3.domain.Settings2;
import com.eldebex.smsparser3.f.events.EventKind;
import com.eldebex.smsparser3.model.DatedEntry;
import com.eldebex.smsparser3.model.type.MessageType;
import com.eldebex.smsparser3.model.type.ScriptToken;
import com.eldebex.smsparser3.model2.ExpressionOperand;
import com.eldebex.smsparser3.model2.Group2;
import com.eldebex.smsparser3.model2.GroupHistory;
import com.eldebex.smsparser3.model2.Parser2;
import com.eldebex.smsparser3.model2.ParserHistory;
import com.eldebex.smsparser3.model2.Profile;
import com.eldebex.smsparser3.model2.Schedule;
import com.eldebex.smsparser3.model2.ScheduleItem;
import com.eldebex.smsparser3.model2.Task2;
import com.eldebex.smsparser3.model2.Variable2;
import com.eldebex.smsparser3.model2.VariableHistory;
import com.eldebex.smsparser3.util.ActionDispatcher;
import com.eldebex.smsparser3.util.AlarmScheduler;
import com.eldebex.smsparser3.util.ExtensionHelper;
import com.eldebex.smsparser3.util.FormulaEvaluator;
import com.eldebex.smsparser3.util.NotificationHelper;
import com.eldebex.smsparser3.util.ServiceConnector;
import com.eldebex.smsparser3.util.ServiceTargetSender;
import com.eldebex.smsparser3.util.ShortcutHelper;
import com.eldebex.smsparser3.util.SmsGateway;
import com.eldebex.smsparser3.util.StatisticsCalculator;
import com.eldebex.smsparser3.util.TaskActionRunner;
import com.eldebex.smsparser3.util.TextCache;
import com.eldebex.smsparser3.widgets.BaseWidgetProvider;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BackgroundService extends Service {
    /**
     * Returned from onBind; a client in the same process casts it to LocalBinder and calls
     * getService to get this exact service object, with no IPC between them.
     */
    private final IBinder binder = new BackgroundService.LocalBinder();

    public final class LocalBinder extends Binder {
        public BackgroundService getService() {
            return BackgroundService.this;
        }
    }

    /**
     * Sends the BOOT action. On API 26 and later startForegroundService is used, and the service
     * must then enter the foreground within the system's time limit, which onCreate does through
     * updateForegroundState.
     */
    public static void startOnBoot(Context context) {
        Intent intent = new Intent(context, BackgroundService.class);
        intent.setAction("com.eldebex.smsparser3.action.BOOT");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * The id travels as an int under the ENTITY_ID key and is read back with getInt;
     * requestRunTask puts a String under the same key, so the action decides which getter reads
     * it.
     */
    public static void requestWidgetUpdate(Context context, int id) {
        Intent intent = new Intent(context, BackgroundService.class);
        intent.setAction("com.eldebex.smsparser3.action.UPDATE_WIDGET");
        intent.putExtra("com.eldebex.smsparser3.extra.ENTITY_ID", id);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * The entry is read back in onStartCommand with getParcelableExtra and cast to DatedEntry, so
     * it has to survive parceling intact before SmsHandler sees it.
     */
    public static void requestSmsReceived(Context context, DatedEntry entry) {
        Intent intent = new Intent(context, BackgroundService.class);
        intent.setAction("com.eldebex.smsparser3.action.SMS_RECEIVED");
        intent.putExtra("com.eldebex.smsparser3.extra.ENTITY", entry);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * The task is looked up on the worker thread by TaskRunHandler; an id with no stored task ends
     * there without any effect.
     */
    public static void requestRunTask(Context context, String taskId) {
        Intent intent = new Intent(context, BackgroundService.class);
        intent.setAction("com.eldebex.smsparser3.action.RUN_TASK");
        intent.putExtra("com.eldebex.smsparser3.extra.ENTITY_ID", taskId);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    // Unpinned tasks are added first in random order, pinned ones after them.
    private static void refreshShortcuts() {
        // Runs on whatever thread calls it, which is the main thread from onStartCommand. Below
        // API 25 (N_MR1) the task query still runs but nothing is published.
        DatabaseManager dbm = DatabaseManager.getInstance();
        ArrayList<Task2> widgetConfigs = dbm.getAllWidgetConfigs();
        ShortcutHelper shortcutHelper = App.getShortcutHelper();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            ShortcutManager manager = shortcutHelper.context.getSystemService(ShortcutManager.class);
            List<ShortcutInfo> shortcuts = new ArrayList<>();

            // Each unpinned task becomes a shortcut whose id is the task uuid and whose intent
            // opens BroadcastActivity with that uuid under ENTITY_ID and the TASK action.
            for (Task2 w : widgetConfigs) {
                if (shortcutHelper.isShortcutPinned(w.getUuid())) {
                    continue;
                }

                Intent broadcastIntent = new Intent(shortcutHelper.context, BroadcastActivity.class);
                broadcastIntent.putExtra("com.eldebex.smsparser3.extra.ENTITY_ID", w.getUuid());
                broadcastIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                broadcastIntent.setAction("com.eldebex.smsparser.action.TASK");

                ShortcutInfo s =
                        new ShortcutInfo.Builder(shortcutHelper.context, w.getUuid())
                                .setShortLabel(w.caption)
                                .setLongLabel(w.caption)
                                .setIcon(Icon.createWithResource(shortcutHelper.context, R.mipmap.ic_launcher))
                                .setIntent(broadcastIntent)
                                .build();
                shortcuts.add(s);
            }

            // Only the unpinned part is shuffled, so the cap below may keep a different subset of
            // unpinned tasks on each refresh, while pinned tasks, appended after it, keep their
            // database order.
            Collections.shuffle(shortcuts);

            // Second pass over the same list, taking only the tasks the first pass skipped, so
            // each task appears once.
            for (Task2 w : widgetConfigs) {
                if (!shortcutHelper.isShortcutPinned(w.getUuid())) {
                    continue;
                }

                Intent broadcastIntent = new Intent(shortcutHelper.context, BroadcastActivity.class);
                broadcastIntent.putExtra("com.eldebex.smsparser3.extra.ENTITY_ID", w.getUuid());
                broadcastIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                broadcastIntent.setAction("com.eldebex.smsparser.action.TASK");

                ShortcutInfo s =
                        new ShortcutInfo.Builder(shortcutHelper.context, w.getUuid())
                                .setShortLabel(w.caption)
                                .setLongLabel(w.caption)
                                .setIcon(Icon.createWithResource(shortcutHelper.context, R.mipmap.ic_launcher))
                                .setIntent(broadcastIntent)
                                .build();
                shortcuts.add(s);
            }

            // The cap keeps the head of the list, so pinned tasks are dropped first. Example: 3
            // unpinned and 2 pinned with a cap of 4 publish the 3 shuffled unpinned tasks and the
            // first pinned one. With no tasks, setDynamicShortcuts is not called and the existing
            // shortcuts stay.
            if (shortcuts.size() > 0) {
                manager.setDynamicShortcuts(shortcuts.subList(0, Math.min(shortcuts.size(), manager.getMaxShortcutCountPerActivity())));
            }
        }
    }

    /**
     * UPDATE_SHORTCUTS is handled inline in onStartCommand, so the rebuild happens on the main
     * thread, not on the worker queue.
     */
    public static void requestShortcutUpdate(Context context) {
        Intent intent = new Intent(context, BackgroundService.class);
        intent.setAction("com.eldebex.smsparser3.action.UPDATE_SHORTCUTS");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * The uuid goes under the UUID key, not ENTITY_ID; ScheduleEntryHandler passes it to
     * findScheduleEntry to load a stored Schedule record.
     */
    public static void requestRunProfile(Context context, String uuid) {
        Intent intent = new Intent(context, BackgroundService.class);
        intent.setAction("com.eldebex.smsparser3.action.RUN_PROFILE");
        intent.putExtra("com.eldebex.smsparser3.extra.UUID", uuid);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * The one worker thread whose looper backs every handler made in this class; messages on it
     * run one after another in post order, so jobs from different actions never overlap there.
     */
    public final HandlerThread handlerThread = new HandlerThread("com.eldebex.smsparser3.BackgroundService");

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come before any Handler is built on handlerThread.getLooper():
        // HandlerThread.getLooper returns null for a thread that has not been started.
        handlerThread.start();

        // Calling this during creation satisfies the startForeground requirement that follows a
        // startForegroundService call on API 26 and later.
        updateForegroundState(Settings2.getInstance().isShowNotification(), Settings2.getInstance().isHideNotificationIcon());
    }

    /**
     * Each call builds a one-off Handler on the worker looper and posts one empty message, so the
     * refresh queues behind jobs already posted and the caller does not wait. The next two methods
     * work the same way.
     */
    public final void refreshWidgets() {
        new Handler(handlerThread.getLooper()) {
            @Override
            public final void handleMessage(Message msg) {
                BaseWidgetProvider.refreshAllWidgets(getApplicationContext());
            }
        }.sendEmptyMessage(0);
    }

    /**
     * reason and contents are captured as finals and passed to sendDataUpdated on the worker
     * thread; contents may be null, as the BOOT path passes.
     */
    public final void showReasonNotification(final ReasonType reason, final String contents) {
        new Handler(handlerThread.getLooper()) {
            @Override
            public final void handleMessage(Message msg) {
                ExtensionHelper.sendDataUpdated(getApplicationContext(), reason, contents);
            }
        }.sendEmptyMessage(0);
    }

    /**
     * Posts DatabaseManager.resetVariable(uuid) to the worker queue; the call returns before the
     * reset has run.
     */
    public final void removeEntry(final String uuid) {
        new Handler(handlerThread.getLooper()) {
            @Override
            public final void handleMessage(Message msg) {
                DatabaseManager.getInstance().resetVariable(uuid);
            }
        }.sendEmptyMessage(0);
    }

    /**
     * Below API 26, showNotification false leaves the foreground state and removes the
     * notification. From API 26 on, startForeground is always called, whatever showNotification
     * says, because a service started with startForegroundService has to become foreground.
     * Notification id 1 is reused, so repeated calls replace the same notification.
     */
    public final void updateForegroundState(boolean showNotification, boolean hidden) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && !showNotification) {
            stopForeground(true);
        } else {
            // modern is true from API 17; its negation is the last argument to buildNotification,
            // so only devices below API 17 pass true there.
            boolean modern = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;

            startForeground(1
                    , new NotificationHelper(getApplicationContext()).buildNotification(
                            getResources().getString(R.string.app_name),
                            getResources().getString(R.string.message_foreground_content),
                            "com.eldebex.smsparser3.FOREGROUND",
                            hidden,
                            !modern
                    )
            );
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY lets the system recreate the service after the process is killed and call
        // this method with a null intent; this check absorbs that case and any intent without an
        // action.
        if (intent == null || intent.getAction() == null) {
            return START_STICKY;
        }

        // The posted jobs run on the worker thread in this order: schedule reset, statistics,
        // widgets; the reset deletes every stored schedule, so it goes before the statistics
        // recalculation is scheduled. refreshShortcuts runs at once on this thread, so it can
        // finish before those jobs.
        if (intent.getAction().equals("com.eldebex.smsparser3.action.BOOT")) {
            Handler mHandler2 = new ScheduleBootHandler(this, this.handlerThread.getLooper());
            mHandler2.sendEmptyMessage(0);

            Handler mHandler = new StatisticsBootHandler(this, this.handlerThread.getLooper());
            mHandler.sendEmptyMessage(0);

            refreshWidgets();

            refreshShortcuts();
            // Posted last, so extensions hear of the boot only after the schedule, statistics and
            // widget jobs queued above.
            showReasonNotification(ReasonType.PHONE_BOOT, null);
        } else if (intent.getAction().equals("com.eldebex.smsparser3.action.SMS_RECEIVED")) {
            // SmsHandler does all its work inside a try block, so a missing entry ends in a logged
            // exception on the worker thread rather than a crash here.
            DatedEntry item = (DatedEntry) intent.getParcelableExtra("com.eldebex.smsparser3.extra.ENTITY");

            Handler mHandler = new SmsHandler(this, this.handlerThread.getLooper(), item);
            mHandler.sendEmptyMessage(0);
        } else if (intent.getAction().equals("com.eldebex.smsparser3.action.RUN_TASK")) {
            // getExtras() is dereferenced directly, so a RUN_TASK intent must carry extras, as
            // requestRunTask builds it.
            String uuid = intent.getExtras().getString("com.eldebex.smsparser3.extra.ENTITY_ID");
            Handler mHandler = new TaskRunHandler(this, this.handlerThread.getLooper(), uuid);
            mHandler.sendEmptyMessage(0);
        } else if (intent.getAction().equals("com.eldebex.smsparser3.action.RUN_PROFILE")) {
            String uuid = intent.getStringExtra("com.eldebex.smsparser3.extra.UUID");
            Handler mHandler = new ScheduleEntryHandler(this, this.handlerThread.getLooper(), uuid);
            mHandler.sendEmptyMessage(0);
        } else if (intent.getAction().equals("com.eldebex.smsparser3.action.UPDATE_SHORTCUTS")) {
            refreshShortcuts();
        } else if (intent.getAction().equals("com.eldebex.smsparser3.action.UPDATE_WIDGET")) {
            // getInt returns 0 when the key is absent, so an intent without the extra asks for
            // widget id 0.
            int guuid = intent.getExtras().getInt("com.eldebex.smsparser3.extra.ENTITY_ID");
            Handler mHandler = new WidgetUpdateHandler(this, this.handlerThread.getLooper(), guuid);

            mHandler.sendEmptyMessage(0);
        }

        // Actions not matched above are ignored, and the service still stays sticky.
        return START_STICKY;
    }

    /**
     * Posted second on BOOT, right after ScheduleBootHandler, so the recalculation is scheduled
     * only once the stored schedules have been cleared and re-enqueued.
     */
    static final class StatisticsBootHandler extends Handler {
        final BackgroundService service;

        StatisticsBootHandler(BackgroundService backgroundService, Looper backgroundServiceLooper) {
            super(backgroundServiceLooper);
            service = backgroundService;
        }

        @Override
        public final void handleMessage(Message msg) {
            StatisticsCalculator.scheduleRecalculation();
        }
    }

    /**
     * Public so code elsewhere can queue a profile's actions on the worker looper. The items list
     * is stored by reference, so changes the caller makes before the message runs are what
     * dispatchSchedule sees.
     */
    public static final class ProfileActionHandler extends Handler {
        final BackgroundService service;
        final Profile profile;
        final ArrayList items;

        public ProfileActionHandler(BackgroundService backgroundService, Looper backgroundServiceLooper, Profile p, ArrayList items) {
            super(backgroundServiceLooper);
            service = backgroundService;
            profile = p;
            this.items = items;
        }

        @Override
        public final void handleMessage(Message msg) {
            new ActionDispatcher();
            ActionDispatcher.dispatchSchedule(profile, items);
        }
    }

    /**
     * Plays the uri once on the notification stream. prepare() is synchronous, so the worker
     * thread blocks until the source is ready, and queued jobs wait behind it.
     */
    public static final class SoundHandler extends Handler {
        final BackgroundService service;
        final String uri;

        public SoundHandler(BackgroundService backgroundService, Looper backgroundServiceLooper, String u) {
            super(backgroundServiceLooper);
            service = backgroundService;
            uri = u;
        }

        @Override
        public final void handleMessage(Message msg) {
            try {
                MediaPlayer mp = new MediaPlayer();
                // Cleanup is tied to completion: the listener stops and then releases the player
                // it is handed.
                mp.setOnCompletionListener(p -> {
                    p.stop();
                    p.release();
                });
                mp.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
                mp.setDataSource(service.getApplicationContext(), Uri.parse(uri));
                mp.prepare();
                mp.start();
            } catch (Exception e) {
                // A bad uri, unreadable source or prepare error is logged here, and the worker
                // thread moves on to the next message.
                ThrowableExtension.printStackTrace(e);
            }
        }
    }

    /**
     * Handles one fired schedule record: it loads the record by the uuid from RUN_PROFILE, deletes
     * it so it is consumed once, then acts on each of its ScheduleItems by type.
     */
    static final class ScheduleEntryHandler extends Handler {
        final BackgroundService service;
        final String profileUuid;

        ScheduleEntryHandler(BackgroundService backgroundService, Looper backgroundServiceLooper, String uuid) {
            super(backgroundServiceLooper);
            service = backgroundService;
            profileUuid = uuid;
        }

        @Override
        public final void handleMessage(Message msg) {
            AlarmScheduler alarmScheduler = App.getAlarmScheduler();

            Schedule job = DatabaseManager.getInstance().findScheduleEntry(profileUuid);
            if (job != null) {
                // The stored row is removed before its items run; job still holds the loaded copy,
                // so the loop below keeps its items.
                DatabaseManager.getInstance().deleteScheduleEntry(job);
            }

            if (job != null && job.scheduleItems != null) {
                for (ScheduleItem scheduleItem : job.scheduleItems) {
                    // type is an index into EventKind.values(), so stored ints depend on the
                    // enum's declaration order; reordering the enum changes what stored items
                    // mean, and an index past the end throws ArrayIndexOutOfBoundsException.
                    EventKind type = EventKind.values()[scheduleItem.type];
                    switch (type) {
                        case PROFILE_ALARM:
                            Profile profile = DatabaseManager.getInstance().findScheduledJobByExpression(scheduleItem.entityId);
                            // A missing or inactive profile is skipped, so its alarm is not armed
                            // again and the chain of alarms for it stops here.
                            if (profile != null && profile.isActive) {
                                ArrayList<ExpressionOperand> elements = new ArrayList<>();
                                elements.addAll(profile.scheduleExpression.operands);

                                {
                                    ExpressionOperand r = null;
                                    // Finds which schedule operand fired by matching its uuid to
                                    // the item's entityId; only that operand is re-armed, not the
                                    // profile's other operands.
                                    for (ExpressionOperand e : elements) {
                                        if (e.getUuid().equals(scheduleItem.entityId)) {
                                            r = e;
                                            break;
                                        }
                                    }

                                    if (r != null) {
                                        // Re-arming comes before the dispatch work below, so the
                                        // next alarm is already set when the actions run.
                                        alarmScheduler.scheduleAlarm(profile, r);

                                        {
                                            FormulaEvaluator expressionHelper = new FormulaEvaluator();

                                            ArrayList<String> groupIds = new ArrayList<>();
                                            // Collects the ids of groups and of variables
                                            // referenced by taskExpression, one call per token
                                            // type.
                                            expressionHelper.collectIdsByType(profile.taskExpression, groupIds, ScriptToken.GROUP);

                                            ArrayList<String> variableIds = new ArrayList<>();
                                            expressionHelper.collectIdsByType(profile.taskExpression, variableIds, ScriptToken.VARIABLE);

                                            ArrayList<GroupHistory> involvedGroups = new ArrayList<>();
                                            ArrayList<VariableHistory> involvedVariables = new ArrayList<>();

                                            // Fall back to the default value when nothing was parsed yet.
                                            for (String g : groupIds) {
                                                // Index 0 is read as the current value, while the
                                                // change checks in ParsedProfileHandler read index 1
                                                // as the value before it.
                                                GroupHistory gi = DatabaseManager.getInstance().findGroupItem(g, 0);
                                                if (gi == null) {
                                                    Group2 group = DatabaseManager.getInstance().findGroup(g);
                                                    gi = new GroupHistory();
                                                    // The placeholder carries the group id and the
                                                    // group's default value, and is not saved here.
                                                    gi.groupId = g;
                                                    gi.value = group.defaultValue;
                                                }
                                                involvedGroups.add(gi);
                                            }

                                            for (String v : variableIds) {
                                                VariableHistory vi = DatabaseManager.getInstance().findLogValue(v, 0);
                                                if (vi == null) {
                                                    Variable2 variable = DatabaseManager.getInstance().findVariable(v);
                                                    vi = new VariableHistory();
                                                    vi.value = variable.defaultValue;
                                                }
                                                involvedVariables.add(vi);
                                            }

                                            new ActionDispatcher();
                                            // The groups resolved above, stored or default, go to
                                            // dispatchSchedule together with the profile.
                                            ActionDispatcher.dispatchSchedule(profile, involvedGroups);
                                        }
                                    }

                                }

                            }
                            break;
                        // A statistics tick clears cached text, redraws all widgets, notifies
                        // extensions and then schedules the next recalculation, so the cycle
                        // continues as long as each tick reaches this case.
                        case STATISTICS_RECALCULATED:
                            TextCache.getInstance();
                            TextCache.clearAll();
                            BaseWidgetProvider.refreshAllWidgets(alarmScheduler.context);
                            ExtensionHelper.sendDataUpdated(alarmScheduler.context, ReasonType.STATISTICS_RECALCULATED, null);
                            StatisticsCalculator.scheduleRecalculation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Loads the stored task by uuid on the worker thread and runs it through the app-wide
     * TaskActionRunner; an unknown uuid does nothing.
     */
    static final class TaskRunHandler extends Handler {
        final BackgroundService service;
        final String taskUuid;

        TaskRunHandler(BackgroundService backgroundService, Looper backgroundServiceLooper, String uuid) {
            super(backgroundServiceLooper);
            service = backgroundService;
            taskUuid = uuid;
        }

        @Override
        public final void handleMessage(Message msg) {
            TaskActionRunner taskRunner = App.getTaskActionRunner();
            Task2 widget = DatabaseManager.getInstance().findWidgetConfig(taskUuid);
            if (widget != null) {
                taskRunner.execute(widget);
            }
        }
    }

    /**
     * Redraws one widget, chosen by its int id, through the app-wide widget renderer.
     */
    static final class WidgetUpdateHandler extends Handler {
        final BackgroundService service;
        final int entityId;

        WidgetUpdateHandler(BackgroundService backgroundService, Looper backgroundServiceLooper, int guuid) {
            super(backgroundServiceLooper);
            service = backgroundService;
            entityId = guuid;
        }

        @Override
        public final void handleMessage(Message msg) {
            App.getWidgetRenderer().updateWidget(entityId);
        }
    }

    /**
     * Rebuilds scheduling after boot: deletes every stored Schedule, then enqueues a fresh
     * schedule for each active profile.
     */
    static final class ScheduleBootHandler extends Handler {
        final BackgroundService service;

        ScheduleBootHandler(BackgroundService backgroundService, Looper backgroundServiceLooper) {
            super(backgroundServiceLooper);
            service = backgroundService;
        }

        @Override
        public final void handleMessage(Message msg) {
            DatabaseManager dbm = DatabaseManager.getInstance();
            try {
                ArrayList<Schedule> scheduleEntries = new ArrayList<>();
                // The rows are copied into a separate list first, so the deletes in the loop do
                // not change the list being walked.
                scheduleEntries.addAll(dbm.getScheduleEntryDao().queryForAll());

                for (Schedule s : scheduleEntries) {
                    dbm.deleteScheduleEntry(s);
                }
            } catch (Exception e) {
                // A failure while clearing is logged, and the re-enqueue below still runs.
                ThrowableExtension.printStackTrace(e);
            }

            ArrayList<Profile> profiles = DatabaseManager.getInstance().getActiveScheduledJobs();
            for (Profile p : profiles) {
                // Each active profile goes through AlarmScheduler's static enqueueSchedule, not
                // the app-wide instance used by the other handlers.
                AlarmScheduler.enqueueSchedule(p);
            }
        }
    }

    /**
     * Matches an incoming SMS against the parsers whose conditions fit its title or subtitle, runs
     * each one, and clears caches and refreshes widgets once if at least one parse succeeded.
     */
    static final class SmsHandler extends Handler {
        final BackgroundService service;
        final DatedEntry entry;

        SmsHandler(BackgroundService backgroundService, Looper backgroundServiceLooper, DatedEntry datedEntry) {
            super(backgroundServiceLooper);
            service = backgroundService;
            entry = datedEntry;
        }

        @Override
        public final void handleMessage(Message msg) {
            try {
                SmsGateway simRepository = App.getSmsGateway();
                {
                    ArrayList<String> conditionPhrases = new ArrayList<>();
                    conditionPhrases.add(entry.title);
                    conditionPhrases.add(entry.subtitle);
                    // Both phrases are passed in a single query, so a parser is found whether its
                    // condition fits the title or the subtitle.
                    ArrayList<Parser2> parsers = DatabaseManager.getInstance().findParsersByCondition(conditionPhrases);
                    boolean anyParsedSuccessfully = false;

                    // Every parser found is tried, not only the first success, and each success
                    // sends its own SMS_USSD_PARSED update with that parser's uuid. Example: three
                    // parsers with two successes give two updates, one cache clear and one widget
                    // refresh.
                    for (int i = 0; i < parsers.size(); i++) {
                        Parser2 p = parsers.get(i);
                        if (simRepository.parseMessage(entry, p, MessageType.SMS)) {
                            ExtensionHelper.sendDataUpdated(service.getApplicationContext(), ReasonType.SMS_USSD_PARSED, p.getUuid());
                            anyParsedSuccessfully = true;
                        }
                    }

                    if (anyParsedSuccessfully) {
                        TextCache.getInstance();
                        TextCache.clearAll();
                        // The method reference has no bound receiver, so ServiceConnector supplies
                        // the service instance; refreshWidgets then posts the redraw back onto the
                        // worker queue.
                        ServiceConnector.getInstance().enqueue(BackgroundService::refreshWidgets);
                    }
                }
            } catch (Exception e) {
                // The try block wraps the whole loop, so an exception from one parser stops the
                // parsers after it from being tried.
                ThrowableExtension.printStackTrace(e);
            }
        }
    }

    /**
     * Re-arms every schedule operand of a profile. For each operand it first deletes the schedules
     * stored under that operand's uuid, then schedules a new alarm, so an earlier schedule is
     * removed before the new one is set.
     */
    public static final class ProfileAlarmHandler extends Handler {
        final BackgroundService service;
        final Profile profile;

        public ProfileAlarmHandler(BackgroundService backgroundService, Looper backgroundServiceLooper, Profile profile) {
            super(backgroundServiceLooper);
            service = backgroundService;
            this.profile = profile;
        }

        @Override
        public final void handleMessage(Message msg) {
            // A null profile or one without a schedule expression is ignored.
            if (profile != null && profile.scheduleExpression != null) {
                ArrayList<ExpressionOperand> statements = new ArrayList<>();
                statements.addAll(profile.scheduleExpression.operands);
                for (ExpressionOperand stmt : statements) {
                    DatabaseManager.getInstance().deleteSchedulesByEntity(stmt.getUuid());
                    App.getAlarmScheduler().scheduleAlarm(profile, stmt);
                }
            }
        }
    }

    /**
     * After a parse result, finds the active profiles linked to its parser, groups or variables,
     * and queues a ServiceTargetSender for each profile whose schedule expression has an operand
     * that fires for this result.
     */
    public static final class ParsedProfileHandler extends Handler {
        final BackgroundService service;
        final ParserHistory parserHistory;

        public ParsedProfileHandler(BackgroundService backgroundService, Looper backgroundServiceLooper, ParserHistory parserHistory) {
            super(backgroundServiceLooper);
            service = backgroundService;
            this.parserHistory = parserHistory;
        }

        @Override
        public final void handleMessage(Message msg) {
            ActionDispatcher taskDispatcher = new ActionDispatcher();

            ParserHistory pi = parserHistory;
            // Holds the parser id followed by every group and variable id in the result; it is
            // both the database query key and the set that PARSER_PARSED and GROUP_PARSED operands
            // are matched against.
            ArrayList<String> entityList = new ArrayList<>();
            entityList.add(pi.parserId);
            if (pi.groupHistories != null) {
                for (GroupHistory g : pi.groupHistories) {
                    entityList.add(g.groupId);
                }
            }
            if (pi.variableHistories != null) {
                for (VariableHistory v : pi.variableHistories) {
                    entityList.add(v.variableId);
                }
            }

            {
                ArrayList<GroupHistory> sourceGroups = new ArrayList<>();
                if (pi.groupHistories != null)
                    sourceGroups.addAll(pi.groupHistories);

                // The query narrows by entity; the loop below decides, profile by profile, whether
                // it really fires.
                ArrayList<Profile> profiles = DatabaseManager.getInstance().findActiveScheduledJobs(entityList);
                for (Profile p : profiles) {
                    // Starts true, so a profile with no schedule expression, or with no operand
                    // that fires, is never sent.
                    boolean shouldSkip = true;

                    // A profile is triggered by the first schedule operand that matches this parse result.
                    {
                        if (p.scheduleExpression != null && p.scheduleExpression.operands != null) {
                            for (ExpressionOperand e : p.scheduleExpression.operands) {
                                if (e.getType() == ScriptToken.PARSER_PARSED || e.getType() == ScriptToken.GROUP_PARSED) {
                                    if (entityList.contains(e.entityId)) {
                                        shouldSkip = false;
                                        break;
                                    }
                                } else if (e.getType() == ScriptToken.ALL_GROUPS_PARSED) {
                                    Parser2 parser = DatabaseManager.getInstance().findParser(e.entityId);
                                    // Compares counts only: the operand fires when the result
                                    // carries as many groups as the parser defines. Example: a
                                    // parser with 3 groups fires for a result with 3 group
                                    // histories, but not for one with 2.
                                    if (parser != null && parser.groups.size() == sourceGroups.size()) {
                                        shouldSkip = false;
                                        break;
                                    }
                                } else if (e.getType() == ScriptToken.GROUP_VALUE_CHANGED) {
                                    // Index 1 is compared with the value in this result, and no
                                    // row at index 1 counts as a change. Example: previous "10"
                                    // and selected "12" fire; both "10" move on to the next
                                    // operand.
                                    GroupHistory previous = DatabaseManager.getInstance().findGroupItem(e.entityId, 1);
                                    GroupHistory selected = null;
                                    for (GroupHistory x : sourceGroups) {
                                        if (x.groupId.equals(e.entityId)) {
                                            selected = x;
                                            break;
                                        }
                                    }

                                    // A group this result does not carry has not changed; later
                                    // operands of this profile are still checked.
                                    if (selected == null)
                                        continue;

                                    if (previous == null || !previous.value.equals(selected.value)) {
                                        shouldSkip = false;
                                        break;
                                    }
                                } else if (e.getType() == ScriptToken.VARIABLE_VALUE_CHANGED) {
                                    // A result that carries no variable histories never fires a
                                    // VARIABLE_VALUE_CHANGED operand.
                                    if (pi.variableHistories != null) {
                                        VariableHistory previous = DatabaseManager.getInstance().findLogValue(e.entityId, 1);
                                        VariableHistory selected = null;
                                        for (VariableHistory x : pi.variableHistories) {
                                            if (x.variableId.equals(e.entityId)) {
                                                selected = x;
                                                break;
                                            }
                                        }

                                        // A variable this result does not carry has not changed.
                                        if (selected != null && (previous == null || !previous.value.equals(selected.value))) {
                                            shouldSkip = false;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    if (shouldSkip) {
                        continue;
                    }

                    // The profile and the groups from this result go to ServiceConnector's queue
                    // inside a ServiceTargetSender, once for each firing profile.
                    ServiceConnector.getInstance().enqueue(new ServiceTargetSender(p, sourceGroups));
                }
            }
        }
    }
}
