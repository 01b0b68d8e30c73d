/*
 * Keeps no state: the constructor drops both the context and the AndroidNotificationServer it is
 * given. start and stop each log one debug line under the class name and nothing more.
 */
package com.taldevo.bluephone;

import android.content.Context;

import com.taldevo.AppLog;
import com.taldevo.swig.services.AndroidNotificationServer;

/**
 * Bridge to the PC's notification server; the notification work itself is NotificationsService's.
 * A placeholder with only the members MainService calls.
 */
public class NotificationBridge {
    private static final String TAG = NotificationBridge.class.getSimpleName();

    public NotificationBridge(Context context, AndroidNotificationServer server) {
    }

    public void start() {
        AppLog.debug(TAG, "start");
    }

    public void stop() {
        AppLog.debug(TAG, "stop");
    }
}
