/*
 * Walks the permissions declared in the app's manifest and grants each dangerous one not yet held.
 * Each grant calls PackageManager.grantRuntimePermission through reflection for the current user.
 * A missing list or method ends the run early. A failure on one permission is logged, and the loop
 * moves on to the next.
 */
package com.taldevo.bluephone.setup;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Process;
import android.os.UserHandle;

import com.taldevo.AppLog;

import java.lang.reflect.Method;

/**
 * Grants the app's runtime permissions itself when it runs as the system uid (SetupActivity calls
 * it only then), so the user is not asked for them. Uses the hidden
 * PackageManager.grantRuntimePermission.
 */
public class SystemPermissionGranter {
    private static final String TAG = SystemPermissionGranter.class.getSimpleName();

    public static void grantAll(Context context) {
        String[] requested = PermissionUtils.readManifestPermissions(context);
        // With no list from readManifestPermissions there is nothing to walk.
        if (requested == null) {
            return;
        }
        PackageManager pm = context.getPackageManager();
        Method grant;
        try {
            // Looked up once, by its three-argument signature; when it is absent nothing is
            // granted.
            grant = PackageManager.class.getMethod("grantRuntimePermission", String.class, String.class, UserHandle.class);
        } catch (NoSuchMethodException e) {
            AppLog.e(TAG, "grantAll: grantRuntimePermission not available: " + e);
            return;
        }
        UserHandle user = Process.myUserHandle();
        for (String permission : requested) {
            try {
                if (pm.checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
                    continue;
                }
                PermissionInfo info = pm.getPermissionInfo(permission, 0);
                // Only a dangerous base protection level marks a runtime permission, so normal and
                // signature permissions are skipped.
                if ((info.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE) != PermissionInfo.PROTECTION_DANGEROUS) {
                    continue;
                }
                grant.invoke(pm, context.getPackageName(), permission, user);
                AppLog.d(TAG, "grantAll: granted " + permission);
            } catch (Exception e) {
                AppLog.e(TAG, "grantAll: failed to grant " + permission + ": " + e);
            }
        }
    }
}
