/*
 * Shows the external keyboard message under its own title through showMessage. Pressing OK opens
 * the system hardware keyboard settings on N and later, or the input settings through
 * PermissionUtils on older versions, and then the activity finishes.
 */
package com.taldevo.bluephone;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import com.taldevo.asus.sync.R;
import com.taldevo.bluephone.setup.PermissionUtils;

/** Asks the user to configure the PC's keyboard as an external keyboard. */
public class KeyboardCfgDialogActivity extends ActivityLauncher {
    private static final String TAG = KeyboardCfgDialogActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.configure_external_keyboard_title);
        showMessage(R.string.configure_external_keyboard_text, new Runnable() {
            @Override
            public void run() {
                // Settings.ACTION_HARD_KEYBOARD_SETTINGS exists only from API 24, hence the
                // fallback for earlier versions.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    startActivity(new Intent(Settings.ACTION_HARD_KEYBOARD_SETTINGS));
                } else {
                    PermissionUtils.openInputSettings(KeyboardCfgDialogActivity.this, TAG);
                }
            }
        });
    }
}
