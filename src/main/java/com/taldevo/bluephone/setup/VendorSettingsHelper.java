/*
 * Keeps three one-way flags in a private preferences file, one for each vendor setup step, so a
 * setup flow can check whether a step was already shown and mark it done afterwards. Each flag
 * reads false until its setter runs, and this class never sets one back to false.
 */
package com.taldevo.bluephone.setup;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers which vendor-specific setup steps the user has already been through.
 */
public class VendorSettingsHelper {
    private static final String PREFS_NAME = "VendorSettings";
    private static final String KEY_OPPO_POWER_MANAGEMENT = "oppo_power_management_done";
    private static final String KEY_VIVO_APP_FILTER = "vivo_app_filter_done";
    private static final String KEY_VIVO_REBOOT_WARNING = "vivo_reboot_warning_done";

    private final SharedPreferences prefs;

    public VendorSettingsHelper(Context context) {
        // Every instance opens the same "VendorSettings" file, so a flag set through one instance
        // is seen by all the others.
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public boolean isOppoPowerManagementDone() {
        return prefs.getBoolean(KEY_OPPO_POWER_MANAGEMENT, false);
    }

    public void setOppoPowerManagementDone() {
        // apply() writes to disk in the background, but the in-memory value changes at once, so an
        // is...Done() call made right after this returns true.
        prefs.edit().putBoolean(KEY_OPPO_POWER_MANAGEMENT, true).apply();
    }

    public boolean isVivoAppFilterDone() {
        return prefs.getBoolean(KEY_VIVO_APP_FILTER, false);
    }

    public void setVivoAppFilterDone() {
        prefs.edit().putBoolean(KEY_VIVO_APP_FILTER, true).apply();
    }

    public boolean isVivoRebootWarningDone() {
        return prefs.getBoolean(KEY_VIVO_REBOOT_WARNING, false);
    }

    public void setVivoRebootWarningDone() {
        prefs.edit().putBoolean(KEY_VIVO_REBOOT_WARNING, true).apply();
    }
}
