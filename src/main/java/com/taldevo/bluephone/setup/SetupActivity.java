/*
 * Runs first-run setup as a state machine over SetupState. On every onResume, and after actions
 * that can change the outcome, refreshState works out the current step from live checks in a fixed
 * order: runtime permissions, the vendor-specific steps, notification access, then accessibility.
 * updateViews then rebuilds the whole screen for that step. Several vendor branches also depend on
 * the previous state, so the branch order matters. Click listeners open system or vendor settings
 * screens, and once every check passes the main activity is launched and this one finishes.
 */
package com.taldevo.bluephone.setup;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.TextView;

import com.taldevo.AppLog;
import com.taldevo.asus.sync.R;
import com.taldevo.bluephone.AnalyticsHelper;
import com.taldevo.bluephone.DeviceCapabilities;
import com.taldevo.bluephone.MainActivity;
import com.taldevo.bluephone.SettingsActivity;
import com.taldevo.bluephone.startup.AppInitializer;
import com.taldevo.services.analytics.AnalyticsService;
import com.taldevo.services.notifications.NotificationListenerService;

import java.util.List;

/**
 * Walks the user through the permissions and vendor-specific settings the app needs.
 */
public class SetupActivity extends Activity {
    private static final String TAG = SetupActivity.class.getSimpleName();
    private static final int PERMISSIONS_REQUEST_CODE = 1;

    /**
     * Each component intent also serves as a device probe: the is…Device methods require the
     * screen to resolve, as well as the manufacturer string to match.
     */
    private static final Intent xiaomiAutostartIntent = new Intent()
            .setComponent(new ComponentName("com.miui.securitycenter",
                    "com.miui.permcenter.autostart.AutoStartManagementActivity"));
    private static final Intent oppoPowerIntent = new Intent()
            .setComponent(new ComponentName("com.coloros.oppoguardelf",
                    "com.coloros.powermanager.fuelgaue.PowerConsumptionActivity"));
    private static final Intent vivoAppFilterIntent = new Intent()
            .setComponent(new ComponentName("com.vivo.appfilter",
                    "com.vivo.appfilter.activity.StartupManagerActivity"));

    private AnalyticsService statusReporter;
    /**
     * Set by the system-UID path or by the skip button, and lasts only as long as this activity
     * instance.
     */
    private boolean skipAccessibility = false;
    
    /**
     * UNINITIALIZED is only the starting value, which the vendor branches treat as a fresh start;
     * NEXT is set just before the main activity is launched.
     */
    private enum SetupState {
        UNINITIALIZED,
        REQUESTING_ANDROID_PERMISSIONS,
        OPPO_DISABLING_POWER_MANAGEMENT,
        VIVO_DISABLING_APP_FILTER,
        VIVO_REBOOT_WARNING_FOR_NOTIFICATIONS,
        XIAOMI_ENABLING_AUTOSTART,
        ENABLING_NOTIFICATION_ACCESS,
        XIAOMI_WAITING_FOR_NOTIFICATION_LISTENER,
        XIAOMI_ENABLING_AUTOSTART_RETOGGLE,
        XIAOMI_ENABLING_NOTIFICATION_ACCESS_RETOGGLE,
        ENABLING_ACCESSIBILITY_ACCESS,
        NEXT
        }
    private SetupState state = SetupState.UNINITIALIZED;
    
    /**
     * Lets handleXiaomi schedule another refreshState one second later without any user action.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refreshState();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.d(TAG, "onCreate");

        AppInitializer.initialize(this);

        statusReporter = AnalyticsHelper.createAnalyticsService(this);

        // With the system UID, permissions are granted directly and the accessibility step is
        // never shown.
        if (DeviceCapabilities.isSystemUid()) {
            AppLog.d(TAG, "onCreate: system UID, granting permissions");
            SystemPermissionGranter.grantAll(this);
            skipAccessibility = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-evaluating on every resume is how coming back from a settings screen or the
        // permission dialog moves the flow on.
        refreshState();
    }

    private void refreshState() {
        AppLog.d(TAG, "refreshState, state=" + state);
        SetupState oldState = state;
        // Runtime permissions come first; while any of them is missing, no other step is
        // considered.
        if (!PermissionUtils.hasPermissions(this, PermissionUtils.getPermissionsToRequest(this))) {
            AppLog.d(TAG, "refreshState: Android permissions not granted, requesting.");
            ActivityCompat.requestPermissions(this,
                    PermissionUtils.getPermissionsToRequest(this),
                    PERMISSIONS_REQUEST_CODE);
            // onRequestPermissionsResult only logs, so the flow moves on when the activity resumes
            // after the dialog closes.
            state = SetupState.REQUESTING_ANDROID_PERMISSIONS;
        } else if (handleOppo()) {
            // nothing to do
        } else if (handleXiaomi()) {
            // we have more stuff to do
        } else if (!NotificationAccessMonitorService.isNotificationAccessGranted(this)) {
            // Reached only when handleOppo and handleXiaomi both return false and the listener
            // access is still missing.
            state = SetupState.ENABLING_NOTIFICATION_ACCESS;
        } else if (handleVivo()) {
            // nothing to do
        } else if (!needsAccessibilityAccess()) {
            // Reached only when no vendor, notification or accessibility step is pending.
            state = SetupState.NEXT;
            launchMainActivity();
        } else {
            state = SetupState.ENABLING_ACCESSIBILITY_ACCESS;
        }
        // Runs on every refresh, even when the state is unchanged, because it rebuilds the layout
        // from scratch.
        updateViews();

        // Only changes are reported, and reportState maps just two states to analytics steps; all
        // other states are ignored.
        if (oldState != state) {
            reportState(state);
        }

        AppLog.d(TAG, "refreshState new state=" + state);
        // This trailing call can change state after updateViews and reportState have run. For
        // example, it moves ENABLING_NOTIFICATION_ACCESS to VIVO_DISABLING_APP_FILTER, and that
        // change shows on the next refresh.
        handleVivo();
    }

    private void reportState(SetupState state) {
        switch (state) {
            case REQUESTING_ANDROID_PERMISSIONS:
                statusReporter.reportSetupStep(AnalyticsService.SetupStep.REQUESTING_ANDROID_PERMISSIONS);
                break;
            case ENABLING_NOTIFICATION_ACCESS:
                statusReporter.reportSetupStep(AnalyticsService.SetupStep.NOTIFICATION_ACCESS);
                break;
        }
    }

    private boolean handleOppo() {
        boolean doingSomething = false;

        // Offered only on a fresh start or right after the permission request, which is before the
        // notification step is reached.
        if (isOppoDevice()
            && (state == SetupState.REQUESTING_ANDROID_PERMISSIONS ||
            state == SetupState.UNINITIALIZED)) {
            VendorSettingsHelper helper = new VendorSettingsHelper(this);
            // oppoPowerListener sets this flag when the button is tapped, before the settings
            // screen opens, so the step shows only until the first tap.
            if (!helper.isOppoPowerManagementDone()) {
                doingSomething = true;
                state = SetupState.OPPO_DISABLING_POWER_MANAGEMENT;
            }
        }

        AppLog.d(TAG, "handleOppo: returning " + doingSomething + ", state=" + state);
        return doingSomething;
    }

    private boolean handleVivo() {
        boolean doingSomething = false;

        // While permissions are still being requested, this branch re-runs refreshState and
        // reports false.
        if (isVivoDevice()
                && (state == SetupState.REQUESTING_ANDROID_PERMISSIONS)) {
            doingSomething = false;
            AppLog.d(TAG, "handleVivo: vivo special flow, refreshing state");
            refreshState();
        } else if (isVivoDevice()
                && (state == SetupState.ENABLING_NOTIFICATION_ACCESS ||
                state == SetupState.UNINITIALIZED)
                && !new VendorSettingsHelper(this).isVivoAppFilterDone()) {
            // Offered on a fresh start or right after the notification step, until
            // vivoAppFilterListener records it as done.
            doingSomething = true;
            state = SetupState.VIVO_DISABLING_APP_FILTER;
        } else if (isVivoDevice()
                && (state == SetupState.VIVO_DISABLING_APP_FILTER ||
                state == SetupState.UNINITIALIZED)
                && !new VendorSettingsHelper(this).isVivoRebootWarningDone()) {
            // Follows the app-filter step or a fresh start, and is cleared by vivoRebootListener.
            doingSomething = true;
            state = SetupState.VIVO_REBOOT_WARNING_FOR_NOTIFICATIONS;
        }
        AppLog.d(TAG, "handleVivo: returning " + doingSomething + ", state=" + state);
        return doingSomething;
    }

    private boolean handleXiaomi() {
        boolean doingSomething = false;
        AppLog.d(TAG, "handleXiaomi: state=" + this.state);
        // Applies only while the notification listener service is not running; once it runs, this
        // returns false and the flow continues. The next state follows from the previous one. For
        // example, if access is granted but the listener stays down, the state goes from WAITING
        // to AUTOSTART_RETOGGLE, then to NOTIFICATION_ACCESS_RETOGGLE, and then back to WAITING.
        if (isXiaomiDevice()
                && (this.state == SetupState.ENABLING_NOTIFICATION_ACCESS ||
                this.state == SetupState.REQUESTING_ANDROID_PERMISSIONS ||
                this.state == SetupState.UNINITIALIZED ||
                this.state == SetupState.XIAOMI_ENABLING_AUTOSTART_RETOGGLE ||
                this.state == SetupState.XIAOMI_ENABLING_NOTIFICATION_ACCESS_RETOGGLE ||
                this.state == SetupState.XIAOMI_WAITING_FOR_NOTIFICATION_LISTENER)
                && !isNotificationListenerRunning()) {

            doingSomething = true;
            AppLog.d(TAG, "handleXiaomi: xiaomi - notification listener not running");
            if (this.state == SetupState.REQUESTING_ANDROID_PERMISSIONS) {
                this.state = SetupState.XIAOMI_ENABLING_AUTOSTART;
            } else if (this.state == SetupState.XIAOMI_WAITING_FOR_NOTIFICATION_LISTENER) {
                AppLog.d(TAG, "handleXiaomi: we asked the user to allow quick start but we still don't get the notification listener started");
                this.state = SetupState.XIAOMI_ENABLING_AUTOSTART_RETOGGLE;
            } else if (this.state == SetupState.XIAOMI_ENABLING_AUTOSTART_RETOGGLE) {
                this.state = SetupState.XIAOMI_ENABLING_NOTIFICATION_ACCESS_RETOGGLE;
            } else if (!NotificationAccessMonitorService.isNotificationAccessGranted(this)) {
                this.state = SetupState.ENABLING_NOTIFICATION_ACCESS;
            } else {
                this.state = SetupState.XIAOMI_WAITING_FOR_NOTIFICATION_LISTENER;
                // Checks again in one second, so the waiting state can advance without a resume.
                new Handler().postDelayed(refreshRunnable, 1000);
            }
        }
        AppLog.d(TAG, "handleXiaomi: returning " + doingSomething + ", state=" + this.state);
        return doingSomething;
    }

    private boolean isXiaomiDevice() {
        // A matching manufacturer is not enough: the vendor settings activity must also resolve,
        // otherwise the generic path is taken.
        return "xiaomi".equalsIgnoreCase(Build.MANUFACTURER) &&
                getPackageManager().resolveActivity(xiaomiAutostartIntent, PackageManager.MATCH_DEFAULT_ONLY) != null;
    }

    private boolean isOppoDevice() {
        return "oppo".equalsIgnoreCase(Build.MANUFACTURER) &&
                getPackageManager().resolveActivity(oppoPowerIntent, PackageManager.MATCH_DEFAULT_ONLY) != null;
    }

    private boolean isVivoDevice() {
        return "vivo".equalsIgnoreCase(Build.MANUFACTURER) &&
                getPackageManager().resolveActivity(vivoAppFilterIntent, PackageManager.MATCH_DEFAULT_ONLY) != null;
    }

    private boolean isNotificationListenerRunning() {
        boolean running = false;
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // All running services are listed, and they are matched by class name only, not by
        // package.
        List<ActivityManager.RunningServiceInfo> runningServices = am.getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo serviceInfo : runningServices) {
            if (serviceInfo.service.getClassName().equals(NotificationListenerService.class.getName())) {
                running = true;
                break;
            }
        }
        return running;
    }

    private boolean needsAccessibilityAccess() {
        // Not needed when the capability is off, when skipAccessibility is set, or when the
        // service is already enabled.
        return DeviceCapabilities.supportsAccessibility() && !skipAccessibility &&
                !AccessibilityCheckService.isAccessibilityServiceEnabled(this) ;
    }

    private void launchMainActivity() {
        Intent homeIntent = new Intent(this, MainActivity.class);
        // CLEAR_TASK with NEW_TASK replaces the whole task, so Back does not return to setup;
        // finish ends this instance too.
        homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(homeIntent);
        finish();
    }
    
    private View.OnClickListener notificationAccessListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The monitor service is started before the settings screen opens, so it is already
            // running while the user changes the setting.
            startService(new Intent(SetupActivity.this, NotificationAccessMonitorService.class));
            startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    };

    private View.OnClickListener accessibilityListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startService(new Intent(SetupActivity.this, AccessibilityCheckService.class));
            Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The return from settings is handled by onResume calling refreshState, not by a
            // result callback.
            SetupActivity.this.startActivityForResult(intent, 0);
        }
    };

    private View.OnClickListener skipAccessibilityListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The skip is kept only in this instance, and refreshState runs at once so the main
            // activity can launch.
            skipAccessibility = true;
            refreshState();
        }
    };
    
    private View.OnClickListener xiaomiAutostartListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // No done flag is stored here; the step ends only when the notification listener
            // service is seen running.
            startActivity(xiaomiAutostartIntent);
        }
    };

    private View.OnClickListener oppoPowerListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            VendorSettingsHelper helper = new VendorSettingsHelper(SetupActivity.this);
            // The flag is stored before the launch is attempted, so the step counts as done even
            // if the screen fails to open; a failed launch refreshes at once.
            helper.setOppoPowerManagementDone();
            try {
                Intent intent = new Intent(oppoPowerIntent);
                startActivity(intent);
            } catch (Exception e) {
                refreshState();
            }
        }
    };

    private View.OnClickListener vivoAppFilterListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            VendorSettingsHelper helper = new VendorSettingsHelper(SetupActivity.this);
            // As with the power-management step, the flag is stored first and a failed launch
            // triggers an immediate refresh.
            helper.setVivoAppFilterDone();
            try {
                Intent intent = new Intent(vivoAppFilterIntent);
                startActivity(intent);
            } catch (Exception e) {
                refreshState();
            }
        }
    };

    private View.OnClickListener vivoRebootListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            VendorSettingsHelper helper = new VendorSettingsHelper(SetupActivity.this);
            // Acknowledging the warning is all this step needs, so the state is refreshed at once
            // instead of waiting for a resume.
            helper.setVivoRebootWarningDone();
            refreshState();
        }
    };

    private void updateViews() {
        // The layout is inflated anew on every call, so every view starts from its layout defaults
        // and only what this method sets applies.
        setContentView(R.layout.request_access);

        findViewById(R.id.btnSettings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(SetupActivity.this, SettingsActivity.class));
            }
        });

        ((TextView)findViewById(R.id.welcome_to)).setText(String.format(getString(R.string.welcome_to_bluephone),
                getString(R.string.app_name)));

        // Both blocks are hidden first and shown again only by the states that need them.
        findViewById(R.id.follow_pc_instructions).setVisibility(View.GONE);
        findViewById(R.id.additional_instructions).setVisibility(View.GONE);

        if (DeviceCapabilities.showPoweredBy()) {
            findViewById(R.id.powered_by).setVisibility(View.VISIBLE);
        }

        // The vendor steps and the notification step share one panel; the branches below change
        // only its text and the btnNext listener.
        if (state == SetupState.XIAOMI_ENABLING_AUTOSTART ||
                state == SetupState.ENABLING_NOTIFICATION_ACCESS ||
                state == SetupState.XIAOMI_ENABLING_NOTIFICATION_ACCESS_RETOGGLE ||
                state == SetupState.XIAOMI_ENABLING_AUTOSTART_RETOGGLE ||
                state == SetupState.OPPO_DISABLING_POWER_MANAGEMENT ||
                state == SetupState.VIVO_DISABLING_APP_FILTER ||
                state == SetupState.VIVO_REBOOT_WARNING_FOR_NOTIFICATIONS) {
            findViewById(R.id.access_notifications).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.access_notifications).setVisibility(View.GONE);
        }


        if (state == SetupState.ENABLING_NOTIFICATION_ACCESS ||
                state == SetupState.XIAOMI_ENABLING_NOTIFICATION_ACCESS_RETOGGLE){
            ((TextView)findViewById(R.id.access_notifications_text)).setText(String.format(getString(R.string.access_notifications),
                            getString(R.string.app_name)));
            findViewById(R.id.btnNext).setOnClickListener(notificationAccessListener);

        } else if (state == SetupState.XIAOMI_ENABLING_AUTOSTART ||
                state == SetupState.XIAOMI_ENABLING_AUTOSTART_RETOGGLE) {

            ((TextView)findViewById(R.id.access_notifications_text)).setText(String.format(getString(R.string.xiaomi_access_autostart),
                    getString(R.string.app_name)));
            findViewById(R.id.btnNext).setOnClickListener(xiaomiAutostartListener);
        }

        // The retoggle states keep the normal texts and add the toggle-off instruction beneath
        // them.
        if (state == SetupState.XIAOMI_ENABLING_NOTIFICATION_ACCESS_RETOGGLE ||
                state == SetupState.XIAOMI_ENABLING_AUTOSTART_RETOGGLE) {
            findViewById(R.id.additional_instructions).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.additional_instructions)).setText(getString(R.string.xiaomi_toggle_off_first));
        }

        if (state == SetupState.OPPO_DISABLING_POWER_MANAGEMENT) {
            findViewById(R.id.additional_instructions).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.access_notifications_text)).setText(String.format(getString(R.string.oppo_disable_power_management_for_us),
                    getString(R.string.app_name)));
            findViewById(R.id.btnNext).setOnClickListener(oppoPowerListener);
            ((TextView)findViewById(R.id.additional_instructions)).setText(String.format(getString(R.string.oppo_disable_power_management_warning),
                    getString(R.string.app_name)));
        }

        if (state == SetupState.VIVO_DISABLING_APP_FILTER) {
            findViewById(R.id.additional_instructions).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.access_notifications_text)).setText(String.format(getString(R.string.vivo_disable_power_management_for_us),
                    getString(R.string.app_name)));
            findViewById(R.id.btnNext).setOnClickListener(vivoAppFilterListener);
            ((TextView)findViewById(R.id.additional_instructions)).setText(String.format(getString(R.string.vivo_disable_power_management_warning),
                    getString(R.string.app_name)));
        }


        // The reboot step leaves additional_instructions hidden.
        if (state == SetupState.VIVO_REBOOT_WARNING_FOR_NOTIFICATIONS) {
            ((TextView)findViewById(R.id.access_notifications_text)).setText(getString(R.string.vivo_reboot_to_have_notifications));
            findViewById(R.id.btnNext).setOnClickListener(vivoRebootListener);
        }

        // Accessibility has its own panel, with separate next and skip buttons.
        if (state == SetupState.ENABLING_ACCESSIBILITY_ACCESS) {

            findViewById(R.id.enable_accessibility).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.enable_accessibility_text)).setText(String.format(
                    getString(R.string.enable_accessibility),
                    getString(R.string.app_name)));
            findViewById(R.id.btnAccessibilityNext).setOnClickListener(accessibilityListener);
            findViewById(R.id.btnAccessibilitySkip).setOnClickListener(skipAccessibilityListener);
        } else {
            findViewById(R.id.enable_accessibility).setVisibility(View.GONE);
        }


    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Results are only logged; the flow continues when onResume calls refreshState.
        AppLog.d(TAG, "onRequestPermissionsResult: " + requestCode);
    }


}
