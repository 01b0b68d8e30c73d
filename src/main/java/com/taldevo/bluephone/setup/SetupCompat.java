/*
 * Tells setup code whether the device runs an Android version older than O, by one SDK level
 * comparison.
 */
package com.taldevo.bluephone.setup;

import android.os.Build;

public class SetupCompat {
    /**
     * True on Android versions before O, which predate its background and telephony restrictions.
     */
    public static boolean isLegacyMode() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O;
    }
}
