/*
 * Starts OverlayAccessMonitorService, sends the user to the system overlay permission page, then
 * finishes without showing any UI of its own.
 */
package com.taldevo.bluephone;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import com.taldevo.bluephone.setup.OverlayAccessMonitorService;

/**
 * Asks for the draw-over-apps permission the beaming assistant needs: opens its settings page
 * and starts the monitor that enables the assistant once it is granted.
 */
public class BeamingDrawPermissionActivity extends ActivityLauncher {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startService(new Intent(this, OverlayAccessMonitorService.class));
        // The package: URI opens the overlay page for this app itself rather than the list of all
        // apps.
        startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + getPackageName())));
        finish();
    }
}
