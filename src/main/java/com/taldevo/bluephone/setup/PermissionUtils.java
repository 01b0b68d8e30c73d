/*
 * Decides which runtime permissions the app asks for, and checks whether they are granted. The
 * list used depends on whether the app's own manifest declares every SMS permission; if it does,
 * the full list with SMS is used, otherwise the phone-only list. The static block adds storage and
 * call-log permissions according to device capabilities. hasFullAccess combines the permission
 * check with notification access. The remaining helpers open the overlay permission screen or the
 * system input settings.
 */
package com.taldevo.bluephone.setup;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import com.google.common.collect.ObjectArrays;
import com.taldevo.AppLog;
import com.taldevo.bluephone.BeamingDrawPermissionActivity;
import com.taldevo.bluephone.DeviceCapabilities;
import com.taldevo.utils.OverlayPermissions;

/**
 * A utility class for permissions-based logic
 */
public class PermissionUtils {
    private static final String TAG = PermissionUtils.class.getSimpleName();

    private static String[] smsPermissions = {
            Manifest.permission.SEND_SMS,
            Manifest.permission.READ_SMS,
    };

    private static String[] phonePermissions = {
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.READ_PHONE_STATE
    };

    /**
     * Field initializers run in textual order before the static block, so this starts as the two
     * SMS permissions plus READ_CONTACTS and READ_PHONE_STATE, and the block below may then extend
     * it.
     */
    private static String[] fullPermissions = ObjectArrays.concat(smsPermissions, phonePermissions, String.class);

    /**
     * Null until the first isManifestPermissionsDeclared call; after that it holds the answer for
     * the life of the process.
     */
    private static Boolean cachedManifestCheck;

    static {
        if (DeviceCapabilities.needsStoragePermissions()) {
            // Storage permissions go into both lists, but READ_CALL_LOG is appended only to
            // phonePermissions. With both capability flags set, fullPermissions ends with six
            // entries and phonePermissions with five.
            fullPermissions = ObjectArrays.concat(fullPermissions, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE }, String.class);
            phonePermissions = ObjectArrays.concat(phonePermissions, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE }, String.class);
        }

        if (DeviceCapabilities.needsCallLogPermission()) {
            phonePermissions = ObjectArrays.concat(phonePermissions, new String[] { Manifest.permission.READ_CALL_LOG }, String.class);
        }
    }

    public static String[] getPermissionsToRequest(Context context) {
        // Because of cachedManifestCheck, the list chosen on the first call is the one returned
        // for every later call.
        return isManifestPermissionsDeclared(context) ? fullPermissions : phonePermissions;
    }

    public static String[] getSmsPermissions() {
        return smsPermissions;
    }

    public static String[] readManifestPermissions(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            // requestedPermissions is null when the manifest requests nothing, which
            // hasManifestPermissions treats the same as a failed lookup.
            return packageInfo.requestedPermissions;
        } catch (Exception e) {
            // Any lookup failure is logged and reported as null rather than thrown.
            AppLog.e(TAG, "ERROR: Failed to retrieve permissions from manifest: "+e);
            return null;
        }
    }

    public static String[] getPhonePermissions() {
        return phonePermissions;
    }

    private static boolean hasManifestPermissions(Context context) {
        String[] manifestPermissions = readManifestPermissions(context);
        if (manifestPermissions == null) {
            return false;
        }
        // Only the SMS list is checked, and every entry must appear in the manifest; the first one
        // missing makes the answer false.
        for (String permission: getSmsPermissions()) {
            boolean found = false;
            for (String manifestPermission: manifestPermissions) {
                if (permission.equals(manifestPermission)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                AppLog.d(TAG, "Permission: '" + permission + "' not found in manifest");
                return false;
            }
        }
        return true;
    }

    public static boolean isManifestPermissionsDeclared(Context context) {
        if (cachedManifestCheck != null) {
            return cachedManifestCheck;
        }
        cachedManifestCheck = hasManifestPermissions(context);
        return cachedManifestCheck;
    }

    /**
     * Stops at the first permission not granted; an empty argument list yields true.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        for(String permission: permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static boolean hasFullAccess(Context context) {
        // Notification access is checked first, so the runtime permission checks are skipped when
        // it is missing.
        return NotificationAccessMonitorService.isNotificationAccessGranted(context) && hasPermissions(context, getPermissionsToRequest(context));
    }

    public static boolean hasSmsPermissions(Context context) {
        return hasPermissions(context, getSmsPermissions());
    }

    public static boolean needsOverlayPermission(Context context) {
        // False whenever the device does not use draw overlays, whatever the overlay permission
        // state.
        return DeviceCapabilities.usesDrawOverlay() && !OverlayPermissions.canDrawOverlays(context);
    }

    public static void requestOverlayPermissionIfNeeded(Context context) {
        AppLog.d(TAG, "askPermissionDrawOverlayIfRequired");
        if (PermissionUtils.needsOverlayPermission(context)) {
            BeamingDrawPermissionActivity.launch(context, BeamingDrawPermissionActivity.class);
        }
    }

    /**
     * tag is only used for the failure log line, so the message appears under the caller's tag.
     */
    public static void openInputSettings(Context context, String tag) {
        // Open the "Language & input" settings screen
        String activity;
        // The settings activity for language and input has a different class name from API 26 (O)
        // on.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            activity = "com.android.settings.Settings$LanguageAndInputSettingsActivity";
        } else {
            activity = "com.android.settings.Settings$InputMethodAndLanguageSettingsActivity";
        }
        try {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName("com.android.settings", activity));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch(ActivityNotFoundException e) {
            // A missing settings screen is only logged; the caller gets no signal that nothing
            // opened.
            AppLog.e(tag, "Failed to start "+activity+": "+e);
        }
    }
}
