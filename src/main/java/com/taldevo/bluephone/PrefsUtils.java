/*
 * Gives access to the app's default SharedPreferences. Also builds the property map attached to
 * analytics events: app version, build flavor, device model and Android release.
 */
package com.taldevo.bluephone;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;

import com.taldevo.asus.sync.R;

import java.util.HashMap;

public class PrefsUtils {
    public static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Properties sent along with every analytics event.
     */
    public static HashMap<String, String> getAnalyticsInfo(Context context) {
        HashMap<String, String> info = new HashMap<>();
        try {
            // If the package lookup fails the version is sent as an empty string, so the key is
            // always present.
            info.put("app version", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            info.put("app version", "");
        }
        info.put("flavor", context.getString(R.string.flavor_identifier));
        info.put("model", Build.MODEL);
        info.put("os version", Build.VERSION.RELEASE);
        return info;
    }
}
