/*
 * Answers whether the app may add overlay windows, and asks Settings.canDrawOverlays only on
 * Android 6 and later.
 */
package com.taldevo.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

public class OverlayPermissions {

    /** Before Android 6 the overlay permission is granted at install time. */
    public static boolean canDrawOverlays(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }
}
