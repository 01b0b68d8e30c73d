/*
 * Robolectric tests that drive BeamingService through the signals of the SourceServer it holds.
 * Each test connects a PC with PcHost, pulls the sourceServer field out by reflection and fires
 * its signals. It then checks the effects on Android shadows: settings, started activities,
 * overlay windows, wake locks, clipboard and audio. fire and broadcast call PcHost.idle after each
 * event, so queued work finishes before the assertions run.
 */
package com.taldevo.bluephone;

import static android.accessibilityservice.AccessibilityService.*;
import static android.provider.Settings.System.ACCELEROMETER_ROTATION;
import static android.provider.Settings.System.USER_ROTATION;
import static com.taldevo.swig.connectivity.ISourceService.DeviceLockState.*;
import static com.taldevo.swig.connectivity.ISourceService.HidConnectionState.*;
import static com.taldevo.swig.connectivity.ISourceService.SinkEvent.*;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.*;
import android.content.*;
import android.media.AudioManager;
import android.provider.Settings;
import android.view.*;
import android.widget.RadioButton;

import com.taldevo.asus.sync.R;
import com.taldevo.bluephone.setup.OverlayAccessMonitorService;
import com.taldevo.locator.ServiceLocator;
import com.taldevo.services.DialogLockService;
import com.taldevo.services.analytics.AnalyticsService;
import com.taldevo.source.FastMouseClient;
import com.taldevo.swig.avstack.AVConfiguration;
import com.taldevo.swig.common.*;
import com.taldevo.swig.common.SourceServerErrors.ErrorCode;
import com.taldevo.swig.connectivity.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.util.*;

/** The screen source while a PC's sink is connected; the test plays the PC and its sink. */
@RunWith(RobolectricTestRunner.class)
public class BeamingServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Codes from every ErrorCodeCallback reply, in arrival order; tests compare the whole list.
     */
    private final List<Integer> replies = new ArrayList<>();
    private final ErrorCodeCallback reply = new ErrorCodeCallback() {
        @Override public void call(error_code code) { replies.add(code.value()); }
    };
    private final ShadowKeyguardManager keyguard = shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE));
    private PcHost host;
    private SourceServer sink;

    /** Connects the PC through MainService and finds the source server its BeamingService runs. */
    private void start() throws Exception {
        host = PcHost.connected(app);
        // Reflection reaches the private sourceServer field, so renaming that field breaks every
        // test here.
        sink = ReflectionHelpers.getField(beaming(), "sourceServer");
    }

    private static BeamingService beaming() {
        return MainService.getLocalBinder().getBeamingService();
    }

    private static void fire(Signal<?> signal, Object... args) {
        // Calls the signal with the given arguments, then idles so that work posted by its
        // handlers runs before the caller asserts.
        signal.call(args);
        PcHost.idle();
    }

    private void key(ISourceService.SinkEvent e) {
        // Sink events travel as long values, so the enum's swigValue is widened before firing.
        fire(sink.getOnSinkEvent(), (long) e.swigValue());
    }

    private void broadcast(String action) {
        // Uses the same permission string as ContextUtils.getBroadcastPermission, so receivers
        // guarded by it accept the intent.
        app.sendBroadcast(new Intent(action), app.getPackageName() + ".permission.BROADCAST");
        PcHost.idle();
    }

    private String nextActivity() {
        Intent i = shadowOf(app).getNextStartedActivity();
        // Each call consumes one started activity and returns its class name for explicit intents,
        // its action otherwise, or null when none remain.
        return i == null ? null : i.getComponent() != null ? i.getComponent().getClassName() : i.getAction();
    }

    private int setting(String name) {
        // -1 marks a setting that was never written.
        return Settings.System.getInt(app.getContentResolver(), name, -1);
    }

    private boolean sharing() {
        // Sharing counts as on only when the ShareRemoteImages alias is explicitly enabled.
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, app.getPackageName() + ".ShareRemoteImages"))
                == android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    }

    private static boolean awake() {
        // Reads only the latest wake lock created, so a test that creates another one would read
        // that one instead.
        return ShadowPowerManager.getLatestWakeLock().isHeld();
    }

    @Test
    public void sinkConnectsThenDisconnects() throws Exception {
        Settings.System.putInt(app.getContentResolver(), "pointer_speed", 3);
        start();
        assertTrue(sink.isStarted());
        assertFalse(sharing());
        // Before onConnected, a keep-awake request is answered with code 0 but takes no wake lock.
        fire(sink.getOnKeepDeviceAwake(), 30, reply);
        assertFalse(awake());
        assertEquals(List.of(0), replies);
        fire(sink.getOnConnected(), "127.0.0.1");
        assertTrue(beaming().isBeaming());
        // After connecting, the brightness PcHost records drops to 0 and the share aliases are on.
        // Two prompts start in order: the mouse pointer dialog, then the draw permission prompt.
        assertEquals(0f, PcHost.brightness, 0f);
        assertTrue(sharing());
        assertEquals(BeamingAdjustMousePointerDialogActivity.class.getName(), nextActivity());
        assertEquals(BeamingDrawPermissionActivity.class.getName(), nextActivity());
        // Locking rotation here lets the teardown below show that ACCELEROMETER_ROTATION was
        // restored.
        key(SOFTWARE_KEY_LOCK_LANDSCAPE);
        // Each keep-awake request restarts the expiry.
        fire(sink.getOnKeepDeviceAwake(), 30, reply);
        // Trace: the first request comes at 0 s and the second at 20 s. At 49 s the lock is still
        // held, and at 50 s, 30 s after the last request, it is released.
        idleMainLooper(20, SECONDS);
        fire(sink.getOnKeepDeviceAwake(), 30, reply);
        idleMainLooper(29, SECONDS);
        assertTrue(awake());
        idleMainLooper(1, SECONDS);
        assertFalse(awake());
        // A new request after expiry acquires the lock again.
        fire(sink.getOnKeepDeviceAwake(), 30, reply);
        assertTrue(awake());

        // Both onDisconnected and onPaused are fired, and the count of 1 below checks that this
        // teardown sends the sink-disconnected broadcast only once.
        fire(sink.getOnDisconnected(), new error_code());
        fire(sink.getOnPaused());
        assertFalse(beaming().isBeaming());
        assertTrue(Float.isNaN(PcHost.brightness));
        assertFalse(sharing());
        assertEquals(1, setting(ACCELEROMETER_ROTATION));
        assertFalse(awake());
        assertEquals(1, shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> BeamingService.ACTION_BEAMING_SINK_DISCONNECTED.equals(i.getAction())).count());
    }

    @Test
    public void overlayGrantedWhileBeamingStartsTheDimmingAssistant() throws Exception {
        start();
        // Without overlay access, a beaming request asks the sink for permission once. The second
        // request, made after access is granted, must not ask again.
        broadcast("com.taldevo.avstack.action.BEAMING_REQUESTED");
        assertEquals(1, sink.getPermissionRequestCount());
        fire(sink.getOnConnected(), "127.0.0.1");
        // No overlay window exists yet, because drawing overlays is not allowed.
        assertTrue(windows().isEmpty());
        Intent prompt = shadowOf(app).getNextStartedActivity();
        // The prompt activity forwards to the system overlay settings and finishes, and a monitor
        // service is started to wait for the grant.
        assertTrue(Robolectric.buildActivity(BeamingDrawPermissionActivity.class, prompt).create().get().isFinishing());
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, nextActivity());
        Intent monitor = host.nextStartedService(i -> i.getComponent().getClassName().equals(OverlayAccessMonitorService.class.getName()));
        assertNotNull(monitor);
        ServiceController<OverlayAccessMonitorService> mc = Robolectric.buildService(OverlayAccessMonitorService.class, monitor).create();
        // Granting the permission and advancing the clock one second lets the monitor notice, stop
        // itself and enable the assistant. The assistant then adds the dimmed 1x1 window.
        ShadowSettings.setCanDrawOverlays(true);
        idleMainLooper(1, SECONDS);
        assertTrue(shadowOf(mc.get()).isStoppedBySelf());
        View overlay = windows().get(0);
        assertEquals(0.01f, brightness(overlay), 0f);
        broadcast("com.taldevo.avstack.action.BEAMING_REQUESTED");
        assertEquals(1, sink.getPermissionRequestCount());

        // A local touch lifts the dimming for 2 minutes from the last touch; the sink hears of it at most once a (real) second.
        Thread.sleep(1000);
        // Two touches in a row lift the dimming but count as a single local user activity for the
        // sink.
        touch(overlay, InputDevice.SOURCE_TOUCHSCREEN);
        touch(overlay, InputDevice.SOURCE_TOUCHSCREEN);
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, brightness(overlay), 0f);
        assertEquals(1, sink.getLocalUserActivityCount());
        // Trace: touches come at 0 s, and a touchscreen touch at 60 s moves the expiry to 180 s.
        // The mouse touch at 120 s does not renew it, so the dimming returns at 180 s.
        idleMainLooper(60, SECONDS);
        touch(overlay, InputDevice.SOURCE_TOUCHSCREEN);
        idleMainLooper(60, SECONDS);
        touch(overlay, InputDevice.SOURCE_MOUSE);
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, brightness(overlay), 0f);
        idleMainLooper(60, SECONDS);
        assertEquals(0.01f, brightness(overlay), 0f);
        fire(sink.getOnDisconnected(), new error_code());
        assertTrue(windows().isEmpty());
    }

    private List<View> windows() {
        // Every view added through the WindowManager, in order; the assistant's overlay is the
        // only one expected.
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    private static float brightness(View overlay) {
        return ((WindowManager.LayoutParams) overlay.getLayoutParams()).screenBrightness;
    }

    private static void touch(View overlay, int source) {
        // ACTION_OUTSIDE at (5, 5) is the kind of event the watch-outside overlay receives. The
        // source set below decides whether it counts as a local touch.
        MotionEvent e = MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 5, 5, 0);
        e.setSource(source);
        overlay.dispatchTouchEvent(e);
    }

    @Test
    public void sinkKeysGoHomeBackRecentsRotateAndDismissTheKeyguard() throws Exception {
        // USER_ROTATION 2 is the value that unlocking must bring back at the end of the test.
        Settings.System.putInt(app.getContentResolver(), USER_ROTATION, 2);
        start();
        // Without the accessibility service, HOME starts the home activity through an intent and
        // BACK starts nothing, so exactly one ACTION_MAIN is expected.
        key(SOFTWARE_KEY_HOME);
        key(SOFTWARE_KEY_BACK);
        assertEquals(Intent.ACTION_MAIN, nextActivity());
        // Once the accessibility service is connected, HOME, BACK, POWER and the recents slot turn
        // into global actions in that order, and no activity starts.
        ServiceController<AccessibilityListenerService> a11y = Robolectric.buildService(AccessibilityListenerService.class).create();
        a11y.get().onServiceConnected();
        key(SOFTWARE_KEY_HOME);
        key(SOFTWARE_KEY_BACK);
        key(SOFTWARE_KEY_POWER);
        assertTrue(sink.getOnKeyRecentsEvent().getSlots().get(0).call());
        a11y.destroy();
        assertNull(nextActivity());
        assertEquals(List.of(GLOBAL_ACTION_HOME, GLOBAL_ACTION_BACK, GLOBAL_ACTION_POWER_DIALOG, GLOBAL_ACTION_RECENTS),
                shadowOf(a11y.get()).getGlobalActionsPerformed());

        // The landscape lock turns auto-rotation off and sets USER_ROTATION to 1 (ROTATION_90),
        // and the portrait lock sets it to 0. Unlocking restores the 1 and 2 saved by the first
        // lock.
        key(SOFTWARE_KEY_LOCK_LANDSCAPE);
        assertEquals(0, setting(ACCELEROMETER_ROTATION));
        assertEquals(1, setting(USER_ROTATION));
        key(SOFTWARE_KEY_LOCK_PORTRAIT);
        assertEquals(0, setting(USER_ROTATION));
        key(SOFTWARE_KEY_UNLOCK_ROTATION);
        assertEquals(1, setting(ACCELEROMETER_ROTATION));
        assertEquals(2, setting(USER_ROTATION));

        // Dismissed only when locked, unless secure and device-locked.
        key(DISMISS_KEYGUARD);
        // nextActivity is read only after the second request, so the assertNull covers both the
        // unlocked case and the device-locked case.
        keyguard.setKeyguardLocked(true);
        keyguard.setIsKeyguardSecure(true);
        keyguard.setIsDeviceLocked(true);
        key(DISMISS_KEYGUARD);
        assertNull(nextActivity());
        keyguard.setIsDeviceLocked(false);
        key(DISMISS_KEYGUARD);
        Intent dismiss = shadowOf(app).getNextStartedActivity();
        // DismissKeyguardActivity finishes during create.
        assertTrue(Robolectric.buildActivity(DismissKeyguardActivity.class, dismiss).create().get().isFinishing());
    }

    @Test
    public void sinkSetsAndRestoresTheClipboardAndHid() throws Exception {
        start();
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The phone's own clip is saved when the PC sets its text and put back on restore. A
        // second restore, after the user copies something new, leaves the newer clip alone.
        cm.setPrimaryClip(ClipData.newPlainText("phone", "mine"));
        fire(sink.getOnSetClipboardEvent(), "from pc");
        assertEquals("from pc", cm.getPrimaryClip().getItemAt(0).getText());
        fire(sink.getOnRestoreClipboardEvent());
        assertEquals("mine", cm.getPrimaryClip().getItemAt(0).getText());
        cm.setPrimaryClip(ClipData.newPlainText("phone", "later"));
        fire(sink.getOnRestoreClipboardEvent());
        assertEquals("later", cm.getPrimaryClip().getItemAt(0).getText());

        // The active PC's HID device: connected for the session, released when the core asks (and waits).
        fire(sink.getOnSessionInitiated());
        assertEquals(HID_CONNECTED.swigValue(), sink.getHidConnectionState());
        // The disconnection request blocks its thread until the service replies. It therefore runs
        // on its own thread, while the test thread keeps calling PcHost.idle every 10 ms until it
        // ends.
        Thread core = new Thread(() -> sink.getOnHidDisconnectionRequest().call(reply));
        core.start();
        while (core.isAlive()) {
            PcHost.idle();
            core.join(10);
        }
        PcHost.idle();
        assertEquals(List.of(0), replies);
        assertEquals(HID_DISCONNECTED.swigValue(), sink.getHidConnectionState());
    }

    @Test
    public void sinkGetsSetsAndTogglesAudioScoUntilThePcLeaves() throws Exception {
        // Ringtone mode with the speaker on is the phone's state before the PC touches audio, and
        // it must come back when the PC leaves.
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        am.setMode(AudioManager.MODE_RINGTONE);
        am.setSpeakerphoneOn(true);
        start();
        // Replies come in this order: unsupported before the shadow reports SCO available off
        // call, off once it is available, and on after the set call.
        fire(sink.getOnGetAudioScoMode(), reply);
        shadowOf(am).setIsBluetoothScoAvailableOffCall(true);
        fire(sink.getOnGetAudioScoMode(), reply);
        fire(sink.getOnSetAudioScoMode(), true);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
        assertTrue(am.isBluetoothScoOn());
        assertFalse(am.isSpeakerphoneOn());
        fire(sink.getOnGetAudioScoMode(), reply);
        // Toggling from on switches to MODE_NORMAL with the speaker back on, not to the earlier
        // ringtone mode.
        fire(sink.getOnToggleAudioScoMode());
        assertEquals(AudioManager.MODE_NORMAL, am.getMode());
        assertTrue(am.isSpeakerphoneOn());
        assertFalse(am.isBluetoothScoOn());
        assertEquals(List.of(ErrorCode.AudioScoUnsupported.swigValue(), ErrorCode.AudioScoOff.swigValue(),
                ErrorCode.AudioScoOn.swigValue()), replies);
        // SCO state broadcasts are passed on to the sink as its ScoConnectionState.
        app.sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
                .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTING));
        PcHost.idle();
        assertEquals(ISourceService.ScoConnectionState.SCO_CONNECTING.swigValue(), sink.getAudioScoState());

        // SCO is toggled on again and then the PC leaves. The original mode and speaker state come
        // back, the sink stops, and its lock state returns to unknown.
        fire(sink.getOnToggleAudioScoMode());
        host.rmi().disconnect();
        PcHost.idle();
        assertEquals(AudioManager.MODE_RINGTONE, am.getMode());
        assertTrue(am.isSpeakerphoneOn());
        assertFalse(am.isBluetoothScoOn());
        assertFalse(sink.isStarted());
        assertEquals(STATE_UNKNOWN, sink.getDeviceLockState());
    }

    @Test
    public void lockStateIsReportedAndALockedStartHoldsDialogs() throws Exception {
        Settings.System.putInt(app.getContentResolver(), "pointer_speed", 3);
        start();
        assertEquals(STATE_UNLOCKED, sink.getDeviceLockState());
        // Screen broadcasts trigger a lock report. A locked keyguard gives LOCKED, a secure
        // keyguard alone is still LOCKED, and SECURED comes only once the device is locked too.
        keyguard.setKeyguardLocked(true);
        keyguard.setInRestrictedInputMode(true);
        broadcast(Intent.ACTION_SCREEN_OFF);
        assertEquals(STATE_LOCKED, sink.getDeviceLockState());
        keyguard.setIsKeyguardSecure(true);
        broadcast(Intent.ACTION_SCREEN_ON);
        assertEquals(STATE_LOCKED, sink.getDeviceLockState());
        keyguard.setIsDeviceLocked(true);
        broadcast(Intent.ACTION_SCREEN_ON);
        assertEquals(STATE_SECURED, sink.getDeviceLockState());
        // Only one lock screen state event is logged across these reports.
        assertEquals(List.of("ga: lock screen state {configured=true}"), ServiceLocator.getInstance()
                .get(AnalyticsService.class).events.stream().filter(e -> e.startsWith("ga: lock")).toList());

        // Connecting while locked holds the DialogLockService instead of starting prompts.
        // ACTION_USER_PRESENT with the keyguard unlocked then reports UNLOCKED and releases the
        // hold.
        fire(sink.getOnConnected(), "127.0.0.1");
        assertNull(nextActivity());
        DialogLockService dialogs = ServiceLocator.getInstance().get(DialogLockService.class);
        assertTrue(dialogs.isHeld());
        keyguard.setKeyguardLocked(false);
        broadcast(Intent.ACTION_USER_PRESENT);
        assertEquals(STATE_UNLOCKED, sink.getDeviceLockState());
        assertFalse(dialogs.isHeld());
    }

    @Test
    public void thePcLeavingMidSessionReleasesTheDialogLockAndFastMouse() throws Exception {
        start();
        // Restricted input mode alone makes the connect hold dialogs, so this test can check that
        // the PC leaving releases them.
        keyguard.setInRestrictedInputMode(true);
        fire(sink.getOnConnected(), "127.0.0.1");
        DialogLockService dialogs = ServiceLocator.getInstance().get(DialogLockService.class);
        FastMouseClient mouse = ReflectionHelpers.getField(beaming(), "fastMouse");
        assertTrue(dialogs.isHeld() && mouse.isConnected());
        // The PC leaving here means host.rmi().disconnect(), not a sink disconnect, and both the
        // dialog lock and the fast mouse must be released.
        host.rmi().disconnect();
        PcHost.idle();
        assertFalse(dialogs.isHeld() || mouse.isConnected());
    }

    @Test
    public void avSessionSettingsChooseTheVideoPipeline() throws Exception {
        // With this setting, the notification opens AVSourceSessionSettingsActivity, where TCP
        // starts checked.
        Settings.System.putInt(app.getContentResolver(), "taldevo_bluephone_control_avsession", 1);
        start();
        Intent open = shadowOf(host.notification().contentIntent).getSavedIntent();
        Activity settings = Robolectric.buildActivity(AVSourceSessionSettingsActivity.class, open).setup().get();
        assertTrue(((RadioButton) settings.findViewById(R.id.radio_tcp)).isChecked());
        // Choosing UDP sets the sink's pipeline type to the legacy generic TCP one.
        settings.findViewById(R.id.radio_udp).performClick();
        String legacy = AVConfiguration.getVIDEO_PIPELINE_TYPE_GENERIC_TCP_LEGACY();
        assertEquals(legacy, sink.getVideoPipelineType());
        host.rmi().disconnect();
        PcHost.idle();
        // With the PC gone, the settings activity finishes at once. After a new handshake, the
        // chosen pipeline type is still in effect.
        assertTrue(Robolectric.buildActivity(AVSourceSessionSettingsActivity.class, open).setup().get().isFinishing());
        host.handshake();
        assertEquals(legacy, beaming().getVideoPipelineType());
    }
}
