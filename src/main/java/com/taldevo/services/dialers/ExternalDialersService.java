/*
 * Stub service that ignores its context and external-dialers server. start() and stop() only write
 * a debug log, so they may be called in any order and any number of times.
 */
package com.taldevo.services.dialers;

import android.content.Context;

import com.taldevo.AppLog;
import com.taldevo.swig.services.AndroidExternalDialersServer;

/**
 * External dialer apps for the PC's dialer.
 * A placeholder with only the members MainService calls.
 */
public class ExternalDialersService {
    private static final String TAG = ExternalDialersService.class.getSimpleName();

    public ExternalDialersService(Context context, AndroidExternalDialersServer server) {
    }

    public void start() {
        AppLog.debug(TAG, "start");
    }

    public void stop() {
        AppLog.debug(TAG, "stop");
    }
}
