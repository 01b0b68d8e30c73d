/*
 * Robolectric tests of how MainActivity routes the user and shows the connection. When the runtime
 * permissions are not granted, the activity forwards to SetupActivity and finishes. When PcHost
 * has granted access and bonded the PC, the activity follows the service's connection state live,
 * switching its not_connected and connected views as PcHost connects, handshakes and the link
 * drops. The second test also drives a Wi-Fi scan request. A missing location permission makes the
 * app relaunch MainActivity, and that new activity then asks for the permission.
 */
package com.taldevo.bluephone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.taldevo.asus.sync.R;
import com.taldevo.bluephone.setup.SetupActivity;
import com.taldevo.swig.common.SwigFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void sendsToSetupWhileAccessIsMissing() {
        // No PcHost is built here, so no runtime permission or listener access is granted, and
        // that missing access is what sends the activity to setup.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(SetupActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void showsTheConnectedPcAndRequestsTheScanPermission() {
        PcHost host = new PcHost(app, "Office PC", "00:11:22:33:44:55");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.not_connected).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.connected).getVisibility());
        // The activity asks for no permission on its own start; the location request comes only
        // from the relaunch below.
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // The connection broadcasts update the activity created above in place; it is not
        // recreated.
        host.connect();
        host.handshake();
        assertEquals(View.GONE, activity.findViewById(R.id.not_connected).getVisibility());
        TextView connected = activity.findViewById(R.id.connected);
        assertEquals(View.VISIBLE, connected.getVisibility());
        assertEquals("Connected to Office PC", connected.getText().toString());

        // The core asks for a Wi-Fi scan; without location access LinkService sends the launcher.
        SwigFactory.getFactory_WifiUtil().create(null).scanForBSSIDs();
        PcHost.idle();
        // PcHost grants no location permission, so the scan request ends in a MainActivity start
        // from the application context instead of a scan.
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // A fresh activity built from that launch intent makes the request; the original activity
        // has still requested nothing.
        MainActivity asked = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                shadowOf(asked).getLastRequestedPermission().requestedPermissions);

        // Dropping the link through the RMI server reverts the same views; idle lets the posted
        // state change reach the activity.
        host.rmi().disconnect();
        PcHost.idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.not_connected).getVisibility());
        assertEquals(View.GONE, connected.getVisibility());
    }
}
