/*
 * Builds the permission name from the package name, so each application id gets its own
 * permission.
 */
package com.taldevo.utils;

import android.content.Context;

public class ContextUtils {

    /** The app's own signature permission that guards its internal broadcasts. */
    public static String getBroadcastPermission(Context context) {
        return context.getPackageName() + ".permission.BROADCAST";
    }
}
