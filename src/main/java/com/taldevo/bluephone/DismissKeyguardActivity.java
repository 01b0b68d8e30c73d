/*
 * Asks the system to dismiss the keyguard and finishes at once. On O and later it calls
 * KeyguardManager.requestDismissKeyguard with an empty callback; before O it adds
 * FLAG_DISMISS_KEYGUARD to its own window.
 */
package com.taldevo.bluephone;

import android.app.Activity;
import android.app.KeyguardManager;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

/** Started when the PC asks to dismiss an insecure (or trusted) keyguard; it asks and finishes. */
public class DismissKeyguardActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Only insecure or trusted keyguards are sent here, and those are dismissed at once.
            ((KeyguardManager) getSystemService(KEYGUARD_SERVICE)).requestDismissKeyguard(this,
                    new KeyguardManager.KeyguardDismissCallback() { });
        } else {
            //noinspection deprecation
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }
        // finish follows the request directly; the callback does nothing, so the outcome is never
        // waited on.
        finish();
    }
}
