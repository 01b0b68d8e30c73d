package com.taldevo.bluephone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.taldevo.AppLog;
import com.taldevo.locator.ServiceLocator;
import com.taldevo.services.DialogLockService;

/** Starts the app's dialog activities, the base they share. */
public class ActivityLauncher extends Activity {
    private static final String TAG = ActivityLauncher.class.getSimpleName();

    /** Starts the activity in a new task, unless the registered DialogLockService is held. */
    public static void launch(Context context, Class<? extends Activity> activityClass) {
        ServiceLocator locator = ServiceLocator.getInstance();
        DialogLockService lock = locator != null ? locator.get(DialogLockService.class) : null;
        if (lock != null && lock.isHeld()) {
            AppLog.d(TAG, "launch: dialogs are locked, not starting " + activityClass.getSimpleName());
            return;
        }
        context.startActivity(new Intent(context, activityClass).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
