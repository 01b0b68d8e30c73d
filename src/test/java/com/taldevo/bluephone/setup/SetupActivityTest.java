/*
 * Robolectric tests of SetupActivity's sequence of steps: runtime permissions, then
 * notification-listener access, then accessibility, then MainActivity. The activity re-evaluates
 * its step on resume or when a new one is built. The tests therefore grant access, cycle pause and
 * resume or call start(), and check which section shows and what each button launches. A
 * manufacturer's power-management step comes before listener access when that vendor's settings
 * activity resolves, and it is not shown again once opened. The helpers read views from the
 * activity field, which must hold the most recently built SetupActivity.
 */
package com.taldevo.bluephone.setup;

import static android.Manifest.permission.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.taldevo.asus.sync.R;
import com.taldevo.bluephone.MainActivity;
import com.taldevo.bluephone.PcHost;
import com.taldevo.bluephone.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private SetupActivity activity;

    @Test
    public void walksPermissionsListenerAccessAndAccessibilityToMain() {
        ActivityController<SetupActivity> controller = Robolectric.buildActivity(SetupActivity.class).setup();
        activity = controller.get();
        // Each getNextStartedService and getNextStartedActivity call removes one queued intent, so
        // these checks must follow the order in which the app started them.
        assertEquals(new ComponentName(app, PairingApprovalService.class), shadowOf(app).getNextStartedService().getComponent());
        // The five permissions asked on first start, in this order; they match what PcHost grants.
        assertArrayEquals(new String[]{READ_CONTACTS, READ_PHONE_STATE, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, READ_CALL_LOG},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals("Welcome to Phone Sync", text(R.id.welcome_to));
        assertEquals(View.GONE, shown(R.id.access_notifications));
        assertEquals(View.GONE, shown(R.id.enable_accessibility));
        click(R.id.btnSettings);
        assertEquals(new ComponentName(app, SettingsActivity.class), shadowOf(app).getNextStartedActivity().getComponent());

        // Granting the whole set PermissionUtils returns lets the resume move on to the listener
        // step; pause then resume re-runs the check without rebuilding the activity.
        shadowOf(app).grantPermissions(PermissionUtils.getPermissionsToRequest(app));
        controller.pause().resume();
        assertEquals(View.VISIBLE, shown(R.id.access_notifications));
        assertEquals(app.getString(R.string.access_notifications, "Phone Sync"), text(R.id.access_notifications_text));
        click(R.id.btnNext);
        assertEquals(new ComponentName(app, NotificationAccessMonitorService.class), shadowOf(app).getNextStartedService().getComponent());
        // The listener-settings action is compared as a literal string.
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf(app).getNextStartedActivity().getAction());

        PcHost.grantListenerAccess(app);
        controller.pause().resume();
        assertEquals(View.GONE, shown(R.id.access_notifications));
        assertEquals(View.VISIBLE, shown(R.id.enable_accessibility));
        assertEquals(app.getString(R.string.enable_accessibility, "Phone Sync"), text(R.id.enable_accessibility_text));
        // Listener access is now granted and accessibility is not, so the accessibility step is
        // shown.
        click(R.id.btnAccessibilityNext);
        assertEquals(new ComponentName(app, AccessibilityCheckService.class), shadowOf(app).getNextStartedService().getComponent());
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        // Skipping ends setup even though accessibility was never enabled.
        click(R.id.btnAccessibilitySkip);
        assertMainLaunched();
    }

    @Test
    public void vendorStepsAreShownUntilDone() {
        shadowOf(app).grantPermissions(PermissionUtils.getPermissionsToRequest(app));
        // Permissions are granted up front, so the first step shown is the manufacturer's power
        // step; its component is registered so the package manager resolves it.
        ShadowBuild.setManufacturer("OPPO");
        ComponentName oppo = new ComponentName("com.coloros.oppoguardelf", "com.coloros.powermanager.fuelgaue.PowerConsumptionActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(oppo);
        ActivityController<SetupActivity> controller = Robolectric.buildActivity(SetupActivity.class).setup();
        activity = controller.get();
        assertEquals("Turn off power management for Phone Sync.", text(R.id.access_notifications_text));
        assertEquals("Without this, Phone Sync may stop in the background.", text(R.id.additional_instructions));
        click(R.id.btnNext);
        // The button opens the manufacturer's own component directly.
        assertEquals(oppo, shadowOf(app).getNextStartedActivity().getComponent());
        controller.pause().resume();
        // Once that activity has been opened, a resume falls back to the standard listener-access
        // text.
        assertEquals(app.getString(R.string.access_notifications, "Phone Sync"), text(R.id.access_notifications_text));
        start();
        // A freshly built activity also skips the vendor step and its extra instructions, so the
        // step's completion outlives the activity instance.
        assertEquals(View.GONE, shown(R.id.additional_instructions));

        // A second manufacturer with its own component; listener access is granted this time,
        // before the activity is built.
        ShadowBuild.setManufacturer("vivo");
        ComponentName vivo = new ComponentName("com.vivo.appfilter", "com.vivo.appfilter.activity.StartupManagerActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(vivo);
        PcHost.grantListenerAccess(app);
        start();
        assertEquals("Allow Phone Sync to run in the background in the power settings.", text(R.id.access_notifications_text));
        click(R.id.btnNext);
        assertEquals(vivo, shadowOf(app).getNextStartedActivity().getComponent());
        // Each start() builds a new activity, so what follows the vendor screen is what a relaunch
        // shows.
        start();
        assertEquals("Restart the phone so that notifications reach your PC.", text(R.id.access_notifications_text));
        // Leaving the restart step moves straight to accessibility within the same activity.
        click(R.id.btnNext);
        assertEquals(View.VISIBLE, shown(R.id.enable_accessibility));
        click(R.id.btnSettings);
        assertEquals(new ComponentName(app, SettingsActivity.class), shadowOf(app).getNextStartedActivity().getComponent());
        // A relaunch after those steps goes straight to accessibility; the vendor and restart
        // steps are not repeated.
        start();
        assertEquals(View.GONE, shown(R.id.access_notifications));
        assertEquals(View.VISIBLE, shown(R.id.enable_accessibility));
    }

    @Test
    public void systemUidSkipsAccessibility() {
        // With the process uid set to the system uid and the other access granted, setup launches
        // MainActivity at once without the accessibility step.
        ShadowProcess.setUid(Process.SYSTEM_UID);
        shadowOf(app).grantPermissions(PermissionUtils.getPermissionsToRequest(app));
        PcHost.grantListenerAccess(app);
        start();
        assertMainLaunched();
    }

    private void assertMainLaunched() {
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName(app, MainActivity.class), main.getComponent());
        // Exactly these two flags, so MainActivity opens in a new task that replaces setup's task.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, main.getFlags());
        // Reads the activity field, so callers must have set it through start() or a controller
        // first.
        assertTrue(activity.isFinishing());
    }

    private void start() {
        // setup() runs create, start and resume and makes the activity visible, so the step is
        // evaluated as on a normal launch.
        activity = Robolectric.buildActivity(SetupActivity.class).setup().get();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private int shown(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
