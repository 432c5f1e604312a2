/*
 * Creates the app's foreground and task notification channels on API 26+ and builds notifications
 * that open MainActivity. On API 26+ it uses the platform builder bound to a channel; below that
 * it uses NotificationCompat. Each build takes a request code from IdGenerator.nextPersistentId,
 * which needs IdGenerator's context to be set first. getNotificationManager lazily caches the
 * system service.
 */
package com.eldebex.smsparser3.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.activities.MainActivity;

public final class NotificationHelper extends ContextWrapper {
    private NotificationManager notificationManager;

    public NotificationHelper(Context context) {
        super(context);
        if (Build.VERSION.SDK_INT >= 26) {
            // The foreground channel is low importance with no lights, vibration or badge.
            // Creating a channel that already exists only updates its name, so each construction
            // can repeat these calls.
            NotificationChannel foregroundChannel = new NotificationChannel("com.eldebex.smsparser3.FOREGROUND", this.getResources().getString(R.string.channel_foreground), 2);
            foregroundChannel.enableLights(false);
            foregroundChannel.enableVibration(false);
            foregroundChannel.setShowBadge(false);
            foregroundChannel.setLockscreenVisibility(0);
            this.getNotificationManager().createNotificationChannel(foregroundChannel);
            NotificationChannel taskChannel = new NotificationChannel("com.eldebex.smsparser3.TASK", this.getResources().getString(R.string.channel_task), 4);
            taskChannel.enableLights(true);
            taskChannel.enableVibration(true);
            // -65536 is opaque red in ARGB.
            taskChannel.setLightColor(-65536);
            taskChannel.setShowBadge(true);
            taskChannel.setLockscreenVisibility(1);
            this.getNotificationManager().createNotificationChannel(taskChannel);
        }
    }

    /**
     * Defaults to normal priority with the timestamp shown.
     */
    public final Notification buildNotification(String title, String message, String channelId) {
        return this.buildNotification(title, message, channelId, false, true);
    }

    public final Notification buildNotification(String title, String message, String channelId, boolean minPriority, boolean showTime) {
        Intent intent = new Intent(this, MainActivity.class);
        IdGenerator idGenerator = IdGenerator.getInstance();
        int requestID = idGenerator.nextPersistentId();
        // PendingIntent.getActivity returns an existing intent when the request code and intent
        // match. A fresh code per call therefore gives each notification its own PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, requestID, intent, 0);
        String style;
        Notification.Builder notificationBuilder;
        // On this branch minPriority is not applied and auto-cancel is not set; priority comes
        // from the channel's importance.
        if (Build.VERSION.SDK_INT >= 26) {
            notificationBuilder = (new Notification.Builder(this, channelId)).setTicker(this.getResources().getString(R.string.app_name)).setSmallIcon(R.drawable.ic_notification).setContentTitle(title);
            // A null or empty message is shown as the empty_value string.
            if (message != null && !message.isEmpty()) {
                style = message;
            } else {
                style = this.getResources().getString(R.string.empty_value);
            }

            notificationBuilder.setContentText(style).setContentIntent(pendingIntent).setShowWhen(showTime);
            return notificationBuilder.build();
        } else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            // Auto-cancel, so tapping the notification dismisses it.
            builder.setAutoCancel(true);
            builder.setSmallIcon(R.drawable.ic_notification);
            style = this.getResources().getString(R.string.app_name);
            builder.setTicker(style);
            builder.setContentTitle(title);
            if (message != null && !message.isEmpty()) {
                style = message;
            } else {
                style = this.getResources().getString(R.string.empty_value);
            }

            builder.setContentText(style);
            builder.setContentIntent(pendingIntent);
            // With showTime the current time is displayed; otherwise the time is hidden where API
            // 17+ supports hiding it.
            if (showTime) {
                long nowTime = System.currentTimeMillis();
                builder.setWhen(nowTime);
            } else if (Build.VERSION.SDK_INT >= 17) {
                builder.setShowWhen(false);
            }

            if (minPriority && Build.VERSION.SDK_INT >= 16) {
                // -2 is the minimum priority, which places the notification lowest in the shade.
                builder.setPriority(-2);
            }

            return builder.build();
        }
    }

    public final NotificationManager getNotificationManager() {
        if (this.notificationManager == null) {
            // "notification" is the name of the notification manager system service; the result is
            // reused on later calls.
            this.notificationManager = (NotificationManager) this.getSystemService("notification");
        }

        return this.notificationManager;
    }
}
