/*
 * Stub service that ignores its context and notification server. start() and stop() only write a
 * debug log, so they may be called in any order and any number of times.
 */
package com.taldevo.services.content;

import android.content.Context;

import com.taldevo.AppLog;
import com.taldevo.swig.services.AndroidNotificationServer;

/**
 * Content services for sharing with the PC.
 * A placeholder with only the members MainService calls.
 */
public class ContentService {
    private static final String TAG = ContentService.class.getSimpleName();

    public ContentService(Context context, AndroidNotificationServer server) {
    }

    public void start() {
        AppLog.debug(TAG, "start");
    }

    public void stop() {
        AppLog.debug(TAG, "stop");
    }
}
