/*
 * Base class of the app's small dialog activities. Its static launch starts any activity in a new
 * task, but drops the request while the DialogLockService found in the ServiceLocator is held.
 * Subclasses call showMessage from onCreate to build a plain text-and-OK layout.
 */
package com.taldevo.bluephone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taldevo.AppLog;
import com.taldevo.asus.sync.R;
import com.taldevo.locator.ServiceLocator;
import com.taldevo.services.DialogLockService;

/** Starts the app's dialog activities, the base they share. */
public class ActivityLauncher extends Activity {
    private static final String TAG = ActivityLauncher.class.getSimpleName();

    /** Starts the activity in a new task, unless the registered DialogLockService is held. */
    public static void launch(Context context, Class<? extends Activity> activityClass) {
        ServiceLocator locator = ServiceLocator.getInstance();
        DialogLockService lock = locator != null ? locator.get(DialogLockService.class) : null;
        // With no locator or no registered lock the activity always starts; a held lock drops the
        // request without queuing it.
        if (lock != null && lock.isHeld()) {
            AppLog.d(TAG, "launch: dialogs are locked, not starting " + activityClass.getSimpleName());
            return;
        }
        // FLAG_ACTIVITY_NEW_TASK lets callers pass a service or receiver context, which cannot
        // start an activity without it.
        context.startActivity(new Intent(context, activityClass).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** Shows the message with an OK button that runs onOk and closes the activity. */
    protected void showMessage(int textRes, final Runnable onOk) {
        TextView text = new TextView(this);
        text.setPadding(48, 48, 48, 24);
        text.setText(textRes);
        Button ok = new Button(this);
        ok.setText(R.string.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onOk runs before finish, so it can still start another activity from this one.
                onOk.run();
                finish();
            }
        });
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(text);
        layout.addView(ok);
        setContentView(layout);
    }
}
