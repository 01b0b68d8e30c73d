/*
 * Shows the pointer speed message through ActivityLauncher.showMessage. Pressing OK opens the
 * input settings via PermissionUtils, passing TAG, and then the activity finishes.
 */
package com.taldevo.bluephone;

import android.os.Bundle;

import com.taldevo.asus.sync.R;
import com.taldevo.bluephone.setup.PermissionUtils;

/** Asks the user to set the pointer speed back to its default (0), as beaming needs. */
public class BeamingAdjustMousePointerDialogActivity extends ActivityLauncher {
    private static final String TAG = BeamingAdjustMousePointerDialogActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showMessage(R.string.beaming_needs_mouse_pointer_speed, new Runnable() {
            @Override
            public void run() {
                // The activity itself serves as the context, since finish only follows after this
                // runs.
                PermissionUtils.openInputSettings(BeamingAdjustMousePointerDialogActivity.this, TAG);
            }
        });
    }
}
