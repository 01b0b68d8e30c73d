/*
 * Offers the members MainService calls, but the constructor stores neither of its arguments. start
 * and stop only log, so nothing reaches the PC from here.
 */
package com.taldevo.services.telephony;

import android.content.Context;

import com.taldevo.AppLog;
import com.taldevo.swig.services.AndroidNotificationServer;

/**
 * Telephony events for the PC.
 * A placeholder with only the members MainService calls.
 */
public class TelephonyService {
    private static final String TAG = TelephonyService.class.getSimpleName();

    public TelephonyService(Context context, AndroidNotificationServer server) {
    }

    public void start() {
        AppLog.debug(TAG, "start");
    }

    public void stop() {
        AppLog.debug(TAG, "stop");
    }
}
