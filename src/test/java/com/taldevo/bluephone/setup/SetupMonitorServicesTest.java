/*
 * Robolectric tests of the background services that setup starts to watch for grants made in
 * system settings. NotificationAccessMonitorService watches the enabled_notification_listeners
 * secure setting. Once the app's listener appears in it, the service relaunches SetupActivity and
 * stops itself. AccessibilityCheckService polls the accessibility manager under a time limit,
 * relaunching setup on success and stopping without a launch on timeout. PairingApprovalService
 * confirms Bluetooth pairing only for the PC that PcHost stored.
 */
package com.taldevo.bluephone.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.accessibility.AccessibilityManager;

import com.taldevo.bluephone.AccessibilityListenerService;
import com.taldevo.bluephone.PcHost;
import com.taldevo.services.notifications.NotificationListenerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SetupMonitorServicesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void listenerAccessBringsSetupBack() {
        ServiceController<NotificationAccessMonitorService> monitor =
                Robolectric.buildService(NotificationAccessMonitorService.class).create();
        // Another app's listener changes the setting but does not count as access.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", "other.app/.Listener");
        // Lets the settings observer's callback run on the main looper.
        PcHost.idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(shadowOf(monitor.get()).isStoppedBySelf());

        // The setting is a colon-separated list, and the app's component only has to appear
        // somewhere in it.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", "other.app/.Listener:"
                + new ComponentName(app, NotificationListenerService.class).flattenToString());
        PcHost.idle();
        assertSetupStarted();
        assertTrue(shadowOf(monitor.get()).isStoppedBySelf());
        monitor.destroy();
    }

    @Test
    public void accessibilityGrantBringsSetupBackUntilTimeout() {
        ServiceController<AccessibilityCheckService> check = Robolectric.buildService(AccessibilityCheckService.class).create();
        // Five simulated seconds with nothing enabled launch nothing.
        idleFor(Duration.ofSeconds(5));
        assertNull(shadowOf(app).getNextStartedActivity());
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        info.setComponentName(new ComponentName(app, AccessibilityListenerService.class));
        AccessibilityManager am = (AccessibilityManager) app.getSystemService(AccessibilityManager.class);
        shadowOf(am).setEnabledAccessibilityServiceList(Collections.singletonList(info));
        // One simulated second after the app's accessibility service is listed is enough for the
        // check to notice it.
        idleFor(Duration.ofSeconds(1));
        assertSetupStarted();
        assertTrue(shadowOf(check.get()).isStoppedBySelf());

        shadowOf(am).setEnabledAccessibilityServiceList(Collections.emptyList());
        check = Robolectric.buildService(AccessibilityCheckService.class).create();
        // A fresh check with nothing enabled is still running after 119 s and stops itself at 120
        // s without launching setup.
        idleFor(Duration.ofSeconds(119));
        assertFalse(shadowOf(check.get()).isStoppedBySelf());
        idleFor(Duration.ofSeconds(1));
        assertTrue(shadowOf(check.get()).isStoppedBySelf());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void pairingRequestsAreApprovedForTheKnownPcOnly() {
        PcHost host = new PcHost(app, "Office PC", "00:11:22:33:44:55");
        ServiceController<PairingApprovalService> approval = Robolectric.buildService(PairingApprovalService.class).create();
        // This address has no PeerStore record and is not bonded.
        BluetoothDevice stranger = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("66:77:88:99:AA:BB");
        // Both requests are queued before the looper runs, so the service handles them in one
        // pass.
        for (BluetoothDevice device : new BluetoothDevice[]{stranger, host.pc}) {
            app.sendBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        }
        PcHost.idle();
        // Null means no confirmation was ever set for the stranger.
        assertNull(shadowOf(stranger).getPairingConfirmation());
        assertTrue(shadowOf(host.pc).getPairingConfirmation());
        approval.destroy();
    }

    private static void idleFor(Duration duration) {
        // Advances the simulated clock by the duration and runs every task that falls due in that
        // span.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private void assertSetupStarted() {
        Intent setup = shadowOf(app).getNextStartedActivity();
        assertEquals(SetupActivity.class.getName(), setup.getComponent().getClassName());
        // Only the NEW_TASK bit is required, because the launch comes from a service rather than
        // an activity.
        assertTrue((setup.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
