/*
 * Static helpers for StatusBarNotification: the key that identifies a notification, a filter that
 * decides which notifications go to the PC, and a one-line description for logs.
 */
package com.taldevo.services.notifications;

import android.app.Notification;
import android.content.Context;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

/**
 * Helpers for the StatusBarNotifications that NotificationListenerService caches and forwards.
 */
public class NotificationHelper {

    /**
     * The system's key of the notification. The listener caches by it and passes it on to
     * cancelNotification and the current ranking, so it must be the key the system knows.
     */
    public static String getKey(StatusBarNotification sbn) {
        return sbn.getKey();
    }

    /**
     * Whether the notification is worth sending to the PC: it has a notification with a title or
     * a text, and it is not one of this app's own (such as the connection notification).
     */
    public static boolean hasValidFields(Context context, StatusBarNotification sbn) {
        Notification notification = sbn.getNotification();
        // Every notification posted by this app's own package is dropped, whatever its content,
        // and a missing Notification is dropped rather than read.
        if (notification == null || context.getPackageName().equals(sbn.getPackageName())) {
            return false;
        }
        // Either field is enough. A notification with the title "Bob" and empty text passes, while
        // one whose title and text are both missing or empty does not.
        return !TextUtils.isEmpty(notification.extras.getCharSequence(Notification.EXTRA_TITLE))
                || !TextUtils.isEmpty(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    public static String toLogString(StatusBarNotification sbn) {
        // Used in NotificationsService's debug logs to identify a notification by key, package, id
        // and post time.
        return "key=" + getKey(sbn) + ", package=" + sbn.getPackageName() + ", id=" + sbn.getId()
                + ", postTime=" + sbn.getPostTime();
    }
}
