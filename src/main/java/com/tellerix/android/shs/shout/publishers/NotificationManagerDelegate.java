/*
 * Thin wrapper over the system NotificationManager that posts and cancels notifications by tag and
 * id; NotificationHandler goes through it.
 */
package com.tellerix.android.shs.shout.publishers;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

/**
 * Handles Status Bar Notifications for the user
 *
 */
public class NotificationManagerDelegate {
    NotificationManager mNotificationManager = null;

    NotificationManagerDelegate(Context context) {
        // Fetched once from the context's NOTIFICATION_SERVICE.
        mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void notify(String tag, int id, Notification notification) {
        mNotificationManager.notify(tag, id, notification);
    }

    public void cancel(String tag, int id) {
        mNotificationManager.cancel(tag, id);
    }
}
