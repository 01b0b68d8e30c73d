/*
 * Static helpers that act on the phone: goHome starts the home screen activity, and showRecents
 * injects a press and release of the app-switch key.
 */
package com.taldevo.utils;

import android.content.Context;
import android.content.Intent;
import android.hardware.input.InputManager;
import android.os.SystemClock;
import android.view.KeyEvent;

import com.taldevo.AppLog;

public class BeamingUtils {
    private static final String TAG = "BeamingUtils";

    public static void goHome(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        // FLAG_ACTIVITY_NEW_TASK is needed because the context passed in may be a service or the
        // application rather than an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** Presses the app-switch key; injecting needs INJECT_EVENTS, so false without it. */
    public static boolean showRecents(Context context) {
        InputManager inputManager = (InputManager) context.getSystemService(Context.INPUT_SERVICE);
        long now = SystemClock.uptimeMillis();
        try {
            // Because of the &&, the up event is injected only if the down event succeeded. Both
            // events share one timestamp, and ASYNC mode returns without waiting for delivery.
            return inputManager.injectInputEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_APP_SWITCH, 0),
                    InputManager.INJECT_INPUT_EVENT_MODE_ASYNC)
                    && inputManager.injectInputEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_APP_SWITCH, 0),
                    InputManager.INJECT_INPUT_EVENT_MODE_ASYNC);
        } catch (SecurityException e) {
            AppLog.e(TAG, "showRecents: " + e.getMessage());
            return false;
        }
    }
}
