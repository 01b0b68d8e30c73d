/*
 * Reports hardware keys when there is a permanent menu key, or when the key map has both BACK and
 * HOME. Having only one of the two counts as no hardware keys.
 */
package com.taldevo.utils;

import android.content.Context;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.ViewConfiguration;

public class DeviceUtils {

    /** True when the device has physical navigation keys, so the PC needs no software keys. */
    public static boolean hasHardwareKeys(Context context) {
        return ViewConfiguration.get(context).hasPermanentMenuKey()
                || (KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK) && KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME));
    }
}
