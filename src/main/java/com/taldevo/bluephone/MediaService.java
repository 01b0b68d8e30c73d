/*
 * Keeps no state and does no work: the constructor ignores its context, and start and stop each
 * write one debug line under the class name.
 */
package com.taldevo.bluephone;

import android.content.Context;

import com.taldevo.AppLog;

/**
 * Media control from the PC.
 * A placeholder with only the members MainService calls.
 */
public class MediaService {
    private static final String TAG = MediaService.class.getSimpleName();

    public MediaService(Context context) {
    }

    public void start() {
        AppLog.debug(TAG, "start");
    }

    public void stop() {
        AppLog.debug(TAG, "stop");
    }
}
