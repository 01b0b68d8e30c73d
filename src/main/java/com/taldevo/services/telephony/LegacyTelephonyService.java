/*
 * Keeps the constructor, start and stop that MainService uses. The constructor ignores its context
 * and server, and start and stop only write a debug log, so this class sends no telephony events.
 */
package com.taldevo.services.telephony;

import android.content.Context;

import com.taldevo.AppLog;
import com.taldevo.swig.services.AndroidNotificationServer;

/**
 * Telephony events for the PC, legacy variant.
 * A placeholder with only the members MainService calls.
 */
public class LegacyTelephonyService {
    private static final String TAG = LegacyTelephonyService.class.getSimpleName();

    public LegacyTelephonyService(Context context, AndroidNotificationServer server) {
    }

    public void start() {
        AppLog.debug(TAG, "start");
    }

    public void stop() {
        AppLog.debug(TAG, "stop");
    }
}
