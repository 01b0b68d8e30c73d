/*
 * Waits for the user to grant notification access and then resumes setup. onCreate registers
 * settingsObserver on the Secure setting enabled_notification_listeners, and onDestroy unregisters
 * it. On each change the observer checks whether this app's NotificationListenerService appears in
 * that setting; if so, it opens SetupActivity and stops the service.
 */
package com.taldevo.bluephone.setup;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.Nullable;

import com.taldevo.AppLog;
import com.taldevo.services.notifications.NotificationListenerService;

public class NotificationAccessMonitorService extends Service {
    private static final String TAG = NotificationAccessMonitorService.class.getSimpleName();

    @Override
    public void onCreate() {
        super.onCreate();
        AppLog.d(TAG, "onCreate");
        Uri uri = Settings.Secure.getUriFor("enabled_notification_listeners");
        getContentResolver().registerContentObserver(uri, false, settingsObserver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLog.d(TAG, "onDestroy");
        getContentResolver().unregisterContentObserver(settingsObserver);
    }

    public static boolean isNotificationAccessGranted(Context context) {
        String enabledListeners = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
        ComponentName componentName = new ComponentName(context, NotificationListenerService.class);
        // A null setting means no listeners are enabled; otherwise the check is a substring match
        // against the flattened component name.
        return enabledListeners != null && enabledListeners.contains(componentName.flattenToString());
    }

    /**
     * The Handler is built during construction, so onChange is delivered on that thread's looper.
     */
    private ContentObserver settingsObserver = new ContentObserver(new Handler()) {

        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }

        @Override
        public void onChange(final boolean selfChange) {
            if (NotificationAccessMonitorService.isNotificationAccessGranted(NotificationAccessMonitorService.this)) {
                AppLog.d(TAG, "permission granted");
                Intent intent = new Intent(NotificationAccessMonitorService.this, SetupActivity.class);
                // Needed to start an activity from a service context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                NotificationAccessMonitorService.this.stopSelf();
            }
        }
    };

    @Nullable
    @Override
    public IBinder onBind(final Intent intent) {
        // Started, never bound.
        return null;
    }
}
