package com.eldebex.smsparser3.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;

import com.eldebex.smsparser.api.types.ReasonType;
import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.activities.BroadcastActivity;
import com.eldebex.smsparser3.database.DatabaseManager;
import com.eldebex.smsparser3.domain.App;
import com.eldebex.smsparser3.domain.Settings2;
import com.eldebex.smsparser3.model.DatedEntry;
import com.eldebex.smsparser3.model2.Task2;
import com.eldebex.smsparser3.util.ExtensionHelper;
import com.eldebex.smsparser3.util.NotificationHelper;
import com.eldebex.smsparser3.util.ShortcutHelper;
import com.eldebex.smsparser3.widgets.BaseWidgetProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Runs every request on one HandlerThread. Each request is posted to that thread's looper, so
 * posted jobs run one at a time in the order they were posted.
 */
public class BackgroundService extends Service {
    private final IBinder binder = new BackgroundService.LocalBinder();

    public final class LocalBinder extends Binder {
        public BackgroundService getService() {
            return BackgroundService.this;
        }
    }

    /**
     * From Android O on, a background start must go through startForegroundService. The service
     * must then call startForeground, which onCreate does through updateForegroundState.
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
     * The id is stored as an int. onStartCommand reads it with getInt, so the extra's type must
     * stay int.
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
     * The entry travels as a Parcelable extra and is read back with getParcelableExtra under the
     * same key.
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
     * Uses the same extra key as the widget update, but here the value is a String read with
     * getString.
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
        // Runs on the caller's thread, not the worker thread. Below API 25 (N_MR1) it does
        // nothing.
        DatabaseManager dbm = DatabaseManager.getInstance();
        ArrayList<Task2> widgetConfigs = dbm.getAllWidgetConfigs();
        ShortcutHelper shortcutHelper = App.getRuleDao();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            ShortcutManager manager = shortcutHelper.context.getSystemService(ShortcutManager.class);
            List<ShortcutInfo> shortcuts = new ArrayList<>();

            for (Task2 w : widgetConfigs) {
                // Pinned shortcuts are skipped here and added in the second loop.
                if (shortcutHelper.isShortcutPinned(w.getUuid())) {
                    continue;
                }

                Intent broadcastIntent = new Intent(shortcutHelper.context, BroadcastActivity.class);
                broadcastIntent.putExtra("com.eldebex.smsparser3.extra.ENTITY_ID", w.getUuid());
                broadcastIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // ShortcutInfo.Builder rejects an intent without an action, so this line is
                // required.
                broadcastIntent.setAction("com.eldebex.smsparser.action.TASK");

                // The task uuid is the shortcut id, so a task keeps the same shortcut id across
                // refreshes.
                ShortcutInfo s =
                        new ShortcutInfo.Builder(shortcutHelper.context, w.getUuid())
                                .setShortLabel(w.caption)
                                .setLongLabel(w.caption)
                                .setIcon(Icon.createWithResource(shortcutHelper.context, R.mipmap.ic_launcher))
                                .setIntent(broadcastIntent)
                                .build();
                shortcuts.add(s);
            }

            // Only the unpinned entries exist at this point, so the shuffle never moves pinned
            // ones off the tail.
            Collections.shuffle(shortcuts);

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

            if (shortcuts.size() > 0) {
                // setDynamicShortcuts replaces the whole set, trimmed to the per-activity limit.
                // Entries at the tail are cut first, so pinned ones go first. Example: limit 4,
                // six unpinned and two pinned tasks keep four random unpinned ones. An empty list
                // leaves existing shortcuts untouched.
                manager.setDynamicShortcuts(shortcuts.subList(0, Math.min(shortcuts.size(), manager.getMaxShortcutCountPerActivity())));
            }
        }
    }

    public static void requestShortcutUpdate(Context context) {
        Intent intent = new Intent(context, BackgroundService.class);
        intent.setAction("com.eldebex.smsparser3.action.UPDATE_SHORTCUTS");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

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
     * One worker thread per service instance. It must be started before any Handler takes its
     * looper.
     */
    public final HandlerThread handlerThread = new HandlerThread("com.eldebex.smsparser3.BackgroundService");

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started here so that the Handlers created in onStartCommand get a live looper.
        handlerThread.start();

        // On O and later this always reaches startForeground, which a service started with
        // startForegroundService must call.
        updateForegroundState(Settings2.getInstance().isShowNotification(), Settings2.getInstance().isHideNotificationIcon());
    }

    /**
     * Each call creates a new Handler on the same looper, so the job keeps its place among other
     * posted jobs.
     */
    public final void refreshWidgets() {
        new Handler(handlerThread.getLooper()) {
            @Override
            public final void handleMessage(Message msg) {
                BaseWidgetProvider.refreshAllWidgets(getApplicationContext());
            }
        }.sendEmptyMessage(0);
    }

    public final void showReasonNotification(final ReasonType reason, final String contents) {
        new Handler(handlerThread.getLooper()) {
            @Override
            public final void handleMessage(Message msg) {
                ExtensionHelper.sendDataUpdated(getApplicationContext(), reason, contents);
            }
        }.sendEmptyMessage(0);
    }

    public final void removeEntry(final String uuid) {
        new Handler(handlerThread.getLooper()) {
            @Override
            public final void handleMessage(Message msg) {
                DatabaseManager.getInstance().resetVariable(uuid);
            }
        }.sendEmptyMessage(0);
    }

    /**
     * Below O the notification may be dropped with stopForeground. From O on, startForeground is
     * always called. Id 1 is reused, so repeated calls update the same notification.
     */
    public final void updateForegroundState(boolean showNotification, boolean hidden) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && !showNotification) {
            stopForeground(true);
        } else {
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
        // A sticky restart by the system delivers a null intent. Nothing is run then.
        if (intent == null || intent.getAction() == null) {
            return START_STICKY;
        }

        // The posted jobs run on the worker thread in this order: schedule reset, statistics,
        // widgets; the reset deletes every stored schedule, so it goes before the statistics
        // recalculation is scheduled. refreshShortcuts runs at once on this thread, so it can
        // finish before those jobs.
        if (intent.getAction().equals("com.eldebex.smsparser3.action.BOOT")) {
            Handler mHandler2 = new BackgroundService$8(this, this.handlerThread.getLooper());
            mHandler2.sendEmptyMessage(0);

            Handler mHandler = new BackgroundService$1(this, this.handlerThread.getLooper());
            mHandler.sendEmptyMessage(0);

            refreshWidgets();

            refreshShortcuts();
            showReasonNotification(ReasonType.PHONE_BOOT, null);
        } else if (intent.getAction().equals("com.eldebex.smsparser3.action.SMS_RECEIVED")) {
            DatedEntry item = (DatedEntry) intent.getParcelableExtra("com.eldebex.smsparser3.extra.ENTITY");

            Handler mHandler = new BackgroundService$10(this, this.handlerThread.getLooper(), item);
            mHandler.sendEmptyMessage(0);
        } else if (intent.getAction().equals("com.eldebex.smsparser3.action.RUN_TASK")) {
            // Assumes the extras exist. requestRunTask always sets them.
            String uuid = intent.getExtras().getString("com.eldebex.smsparser3.extra.ENTITY_ID");
            Handler mHandler = new BackgroundService$5(this, this.handlerThread.getLooper(), uuid);
            mHandler.sendEmptyMessage(0);
        } else if (intent.getAction().equals("com.eldebex.smsparser3.action.RUN_PROFILE")) {
            String uuid = intent.getStringExtra("com.eldebex.smsparser3.extra.UUID");
            Handler mHandler = new BackgroundService$4(this, this.handlerThread.getLooper(), uuid);
            mHandler.sendEmptyMessage(0);
        } else if (intent.getAction().equals("com.eldebex.smsparser3.action.UPDATE_SHORTCUTS")) {
            // Runs synchronously, not on the worker thread.
            refreshShortcuts();
        } else if (intent.getAction().equals("com.eldebex.smsparser3.action.UPDATE_WIDGET")) {
            // getInt yields 0 when the extra is missing.
            int guuid = intent.getExtras().getInt("com.eldebex.smsparser3.extra.ENTITY_ID");
            Handler mHandler = new BackgroundService$7(this, this.handlerThread.getLooper(), guuid);

            mHandler.sendEmptyMessage(0);
        }

        return START_STICKY;
    }
}
