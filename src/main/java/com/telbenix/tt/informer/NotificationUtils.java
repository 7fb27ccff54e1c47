/*
 * Wraps a context to post notifications on one channel. The constructor registers the channel,
 * getManager looks up the system NotificationManager once and keeps it, and
 * getAndroidChannelNotification returns a builder bound to that channel id for the caller to post.
 */
package com.telbenix.tt.informer;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;

/**
 * Notifications on the channel named by default_notification_channel_id and _title (Android O
 * and later).
 */
@TargetApi(Build.VERSION_CODES.O)
public class NotificationUtils extends ContextWrapper {

    private NotificationManager manager;

    public NotificationUtils(Context base) {
        super(base);
        // Registration runs on every construction; creating a channel whose id already exists
        // keeps the existing channel, so building this class repeatedly adds no channels.
        NotificationChannel channel = new NotificationChannel(getString(R.string.default_notification_channel_id),
                getString(R.string.default_notification_channel_title), NotificationManager.IMPORTANCE_DEFAULT);
        getManager().createNotificationChannel(channel);
    }

    public NotificationManager getManager() {
        if (manager == null) {
            manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return manager;
    }

    /**
     * The body shows when collapsed and the three lines form the expanded inbox view; auto-cancel
     * removes the notification once its content intent is tapped.
     */
    public Notification.Builder getAndroidChannelNotification(String title, String body, String line1,
                                                              String line2, String line3, PendingIntent intent) {
        return new Notification.Builder(getApplicationContext(), getString(R.string.default_notification_channel_id))
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new Notification.InboxStyle().addLine(line1).addLine(line2).addLine(line3))
                .setSmallIcon(R.drawable.net48)
                .setContentIntent(intent)
                .setAutoCancel(true);
    }
}
