/*
 * Polls once per second for permission to draw overlays, for up to two minutes. On grant, it
 * enables the AssistantController if BeamingService reports beaming and then stops; on timeout it
 * just stops. Each poll schedules the next, and onDestroy removes any pending poll.
 */
package com.taldevo.bluephone.setup;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.taldevo.AppLog;
import com.taldevo.bluephone.BeamingService;
import com.taldevo.locator.ServiceLocator;
import com.taldevo.source.AssistantController;
import com.taldevo.utils.OverlayPermissions;

public class OverlayAccessMonitorService extends Service {
    private static final String TAG = OverlayAccessMonitorService.class.getSimpleName();

    /**
     * With a 1000 ms interval this allows 120 polls.
     */
    private static final int TIMEOUT_MS = 120000;
    private static final int POLL_INTERVAL_MS = 1000;

    private Handler handler;

    private int elapsedMs;

    @Override
    public void onCreate() {
        super.onCreate();
        AppLog.d(TAG, "onCreate");
        elapsedMs = 0;
        handler = new Handler();
        handler.postDelayed(pollRunnable, POLL_INTERVAL_MS);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLog.d(TAG, "onDestroy");
        handler.removeCallbacks(pollRunnable);
    }

    private Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            // Counted before the checks, so the 120th poll sees 120000 and stops without
            // reposting.
            elapsedMs += POLL_INTERVAL_MS;

            if (OverlayPermissions.canDrawOverlays(OverlayAccessMonitorService.this)) {
                AppLog.d(TAG, "permission granted");
                BeamingService beamingService = ServiceLocator.getInstance().get(BeamingService.class);
                // Only turns the assistant on; when not beaming, the service simply stops.
                if (beamingService.isBeaming()) {
                    AppLog.d(TAG, "We're beaming, so start beaming assistant");
                    ServiceLocator.getInstance().get(AssistantController.class).setEnabled(true);
                }
                OverlayAccessMonitorService.this.stopSelf();
                return;
            }

            if (elapsedMs < TIMEOUT_MS) {
                // continue polling
                handler.postDelayed(pollRunnable, POLL_INTERVAL_MS);
            } else {
                AppLog.d(TAG, "Timeout reached, stopping self");
                OverlayAccessMonitorService.this.stopSelf();
            }
        }
    };


    @Nullable
    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }
}
