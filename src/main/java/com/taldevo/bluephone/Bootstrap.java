/*
 * Performs first-launch setup. It initializes the ServiceLocator and stores a random UUID under
 * unique_id in the default preferences only if none is present, so the id stays stable across
 * later runs. It then starts PairingApprovalService. The id is written with apply, so it reaches
 * disk asynchronously.
 */
package com.taldevo.bluephone;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.taldevo.AppLog;
import com.taldevo.bluephone.setup.PairingApprovalService;
import com.taldevo.locator.ServiceLocator;

import java.util.UUID;

public class Bootstrap {
    private static final String TAG = Bootstrap.class.getSimpleName();

    public static void init(Context context) {
        ServiceLocator.init();
        SharedPreferences prefs = PrefsUtils.getPreferences(context);
        if (!prefs.contains("unique_id")) {
            AppLog.d(TAG, "init: first run, creating unique_id");
            prefs.edit().putString("unique_id", UUID.randomUUID().toString()).apply();
        }
        context.startService(new Intent(context, PairingApprovalService.class));
    }
}
