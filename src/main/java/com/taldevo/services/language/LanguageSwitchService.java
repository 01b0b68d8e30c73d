/*
 * Stub service that ignores its context, notification server, peer name and tip text. start() and
 * stop() only write a debug log, so they may be called in any order and any number of times.
 */
package com.taldevo.services.language;

import android.content.Context;

import com.taldevo.AppLog;
import com.taldevo.swig.services.AndroidNotificationServer;

/**
 * Keyboard language switch indication for the PC.
 * A placeholder with only the members MainService calls.
 */
public class LanguageSwitchService {
    private static final String TAG = LanguageSwitchService.class.getSimpleName();

    public LanguageSwitchService(Context context, AndroidNotificationServer server, String peerName, String tipText) {
    }

    public void start() {
        AppLog.debug(TAG, "start");
    }

    public void stop() {
        AppLog.debug(TAG, "stop");
    }
}
