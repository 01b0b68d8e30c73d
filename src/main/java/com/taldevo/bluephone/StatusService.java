/*
 * Keeps no state: the constructor discards its context and notification server, and start and stop
 * each log one debug line under the class name.
 */
package com.taldevo.bluephone;

import android.content.Context;

import com.taldevo.AppLog;
import com.taldevo.swig.services.AndroidNotificationServer;

/**
 * Reports the phone's status to the PC.
 * A placeholder with only the members MainService calls.
 */
public class StatusService {
    private static final String TAG = StatusService.class.getSimpleName();

    public StatusService(Context context, AndroidNotificationServer server) {
    }

    public void start() {
        AppLog.debug(TAG, "start");
    }

    public void stop() {
        AppLog.debug(TAG, "stop");
    }
}
