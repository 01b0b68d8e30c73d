/*
 * Holds nothing and does no work: the constructor ignores its context, and start and stop only
 * write one debug line under the class name.
 */
package com.taldevo.bluephone;

import android.content.Context;

import com.taldevo.AppLog;

/**
 * Helper that runs while the screen is beamed.
 * A placeholder with only the members MainService calls.
 */
public class HelperService {
    private static final String TAG = HelperService.class.getSimpleName();

    public HelperService(Context context) {
    }

    public void start() {
        AppLog.debug(TAG, "start");
    }

    public void stop() {
        AppLog.debug(TAG, "stop");
    }
}
