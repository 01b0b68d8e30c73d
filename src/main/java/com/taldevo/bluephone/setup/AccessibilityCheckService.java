/*
 * Polls once a second whether AccessibilityListenerService is enabled in the system accessibility
 * settings, and brings SetupActivity back to the front as soon as it is. onCreate schedules the
 * first check on a Handler. The runnable reschedules itself until the service is found or
 * TIMEOUT_MS is used up, and onDestroy removes any check still pending. The static
 * isAccessibilityServiceEnabled is also used by SetupActivity, which starts this service just
 * before it opens the accessibility settings screen.
 */
package com.taldevo.bluephone.setup;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.view.accessibility.AccessibilityManager;

import com.taldevo.AppLog;
import com.taldevo.bluephone.AccessibilityListenerService;

import java.util.List;

public class AccessibilityCheckService extends Service {
    private static final String TAG = AccessibilityCheckService.class.getSimpleName();
    /**
     * Two minutes; with one-second checks, the runnable gives up after its 120th poll.
     */
    private static final int TIMEOUT_MS = 2 * 60 * 1000;
    private static final int CHECK_INTERVAL_MS = 1000;

    private Handler handler;
    /**
     * Milliseconds counted by the runnable, one interval per poll, rather than wall-clock time;
     * reset in onCreate.
     */
    private int elapsedMs;

    private Runnable checkPermissionRunnable = new Runnable() {
        @Override
        public void run() {
            AppLog.d(TAG, "Check permission");
            // Counted before the test, so the poll that brings the total to TIMEOUT_MS is the last
            // one.
            elapsedMs += CHECK_INTERVAL_MS;
            if (isAccessibilityServiceEnabled(AccessibilityCheckService.this)) {
                AppLog.d(TAG, "permission granted");
                Intent intent = new Intent(AccessibilityCheckService.this, SetupActivity.class);
                // Needed because the activity is started from a service context, which has no task
                // of its own.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                stopSelf();
            } else if (elapsedMs < TIMEOUT_MS) {
                handler.postDelayed(checkPermissionRunnable, CHECK_INTERVAL_MS);
            } else {
                AppLog.d(TAG, "Timeout reached, stopping self");
                stopSelf();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        AppLog.d(TAG, "onCreate");
        elapsedMs = 0;
        handler = new Handler();
        // The first check runs one interval after creation, not immediately.
        handler.postDelayed(checkPermissionRunnable, CHECK_INTERVAL_MS);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLog.d(TAG, "onDestroy");
        // Removing the pending callback stops the runnable from running again after stopSelf or an
        // external stop.
        handler.removeCallbacks(checkPermissionRunnable);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // To check if service is enabled
    public static boolean isAccessibilityServiceEnabled(Context context) {
        // Enabled services are matched by their flattened component name (package plus class),
        // compared with getId of each enabled entry.
        String targetId = new ComponentName(context, AccessibilityListenerService.class).flattenToString();
        AppLog.d(TAG, "IsAccessibilityServiceEnabled() targetId=" + targetId);
        AccessibilityManager accessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        // FEEDBACK_ALL_MASK asks for enabled services of every feedback type, so the result does
        // not depend on the type the listener declares.
        List<AccessibilityServiceInfo> enabledServices = accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK);

        AppLog.d(TAG, "Found " + enabledServices.size() + " services");
        for (AccessibilityServiceInfo enabledService : enabledServices) {
            AppLog.d(TAG, "IsAccessibilityServiceEnabled() id: " + enabledService.getId());
            if (targetId.equals(enabledService.getId())) {
                return true;
            }
        }
        return false;
    }
}
