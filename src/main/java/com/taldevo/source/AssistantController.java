/*
 * setBeaming, setEnabled and setDimmingEnabled each record a flag and then call updateOverlay.
 * updateOverlay adds, updates or removes one window, so the overlay exists exactly while both
 * enabled and beaming are true. Touches that reach that window go to every registered
 * SourceInputListener. Rotation locking saves the system rotation settings once and restores them
 * on unlock. The wake lock is not reference counted, so one release undoes any number of acquires.
 * stop resets all of this state.
 */
package com.taldevo.source;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.InputEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import com.taldevo.AppLog;
import com.taldevo.utils.OverlayPermissions;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The beaming assistant. While the screen is beamed and the app may draw overlays, it keeps a
 * 1x1 transparent overlay window: the window watches local touches for the input listeners and
 * carries the dimmed backlight (a window brightness override, so the beamed picture is not
 * darkened). It also locks the rotation and keeps the screen awake when the PC asks.
 */
public class AssistantController {
    private static final String TAG = AssistantController.class.getSimpleName();
    /**
     * Window brightness override used while dimming, on the 0 to 1 scale of screenBrightness.
     */
    private static final float DIMMED_BRIGHTNESS = 0.01f;

    public interface SourceInputListener {
        void onInputEvent(InputEvent event);
    }

    private final Context context;
    private final WindowManager windowManager;
    private final PowerManager.WakeLock wakeLock;
    /**
     * Copy-on-write, so a listener may add or remove listeners while a touch is being dispatched
     * without breaking the loop.
     */
    private final List<SourceInputListener> inputListeners = new CopyOnWriteArrayList<>();
    private View overlay;
    private boolean enabled;
    private boolean beaming;
    private boolean dimming;
    // -1 while the rotation is not locked by us
    private int savedAutoRotation = -1;
    private int savedUserRotation;

    public AssistantController(Context context) {
        this.context = context;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        //noinspection deprecation
        wakeLock = powerManager.newWakeLock(
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, TAG);
        // Not reference counted: repeated keepScreenAwake calls hold a single lock, and one
        // releaseScreenAwake frees it.
        wakeLock.setReferenceCounted(false);
    }

    public void addInputListener(SourceInputListener listener) {
        inputListeners.add(listener);
    }

    public void removeInputListener(SourceInputListener listener) {
        inputListeners.remove(listener);
    }

    /** Hands a local input event to the input listeners; the overlay's touch watch calls it. */
    private void onInputEvent(InputEvent event) {
        for (SourceInputListener listener : inputListeners) {
            listener.onInputEvent(event);
        }
    }

    /** Beaming turns the assistant on if overlays may be drawn; otherwise setEnabled does later. */
    public void setBeaming(boolean beaming) {
        AppLog.d(TAG, "setBeaming: " + beaming);
        this.beaming = beaming;
        // enabled is recomputed here and overrides any earlier setEnabled. Turning beaming off
        // always forces enabled off too.
        enabled = beaming && OverlayPermissions.canDrawOverlays(context);
        updateOverlay();
    }

    /**
     * Lets a caller show the overlay once the permission is granted during beaming. The overlay
     * still appears only while beaming is true.
     */
    public void setEnabled(boolean enabled) {
        AppLog.d(TAG, "setEnabled: " + enabled);
        this.enabled = enabled;
        updateOverlay();
    }

    public void setDimmingEnabled(boolean enabled) {
        AppLog.d(TAG, "setDimmingEnabled: " + enabled);
        dimming = enabled;
        updateOverlay();
    }

    private void updateOverlay() {
        // Either flag off removes the window if there is one. A null overlay is the sign that no
        // window is attached.
        if (!enabled || !beaming) {
            if (overlay != null) {
                windowManager.removeView(overlay);
                overlay = null;
            }
            return;
        }
        //noinspection deprecation
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(1, 1,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSPARENT);
        // The params above give a window that never takes focus. FLAG_NOT_TOUCH_MODAL lets touches
        // elsewhere go to other windows, while FLAG_WATCH_OUTSIDE_TOUCH still reports them here.
        params.gravity = Gravity.TOP | Gravity.START;
        // BRIGHTNESS_OVERRIDE_NONE hands brightness back to the system when dimming is off.
        params.screenBrightness = dimming ? DIMMED_BRIGHTNESS
                : WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        // The view is created only on the first show. Later calls reuse it through
        // updateViewLayout, and that is how a dimming change reaches the live window.
        if (overlay == null) {
            overlay = new View(context);
            // Touches elsewhere on the screen arrive as ACTION_OUTSIDE.
            overlay.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    onInputEvent(event);
                    // Returning false leaves the event unconsumed, because the listeners only
                    // observe it.
                    return false;
                }
            });
            windowManager.addView(overlay, params);
        } else {
            windowManager.updateViewLayout(overlay, params);
        }
    }

    /** Fixes the screen to SCREEN_ORIENTATION_LANDSCAPE or (any other value) portrait. */
    public void lockRotation(int orientation) {
        AppLog.d(TAG, "lockRotation: " + orientation);
        ContentResolver resolver = context.getContentResolver();
        // Only the first lock saves the settings. For example, locking landscape and then portrait
        // still restores the values found before the first lock. If a setting is unset, the saved
        // value falls back to 1 for auto-rotation or to ROTATION_0.
        if (savedAutoRotation < 0) {
            savedAutoRotation = Settings.System.getInt(resolver, Settings.System.ACCELEROMETER_ROTATION, 1);
            savedUserRotation = Settings.System.getInt(resolver, Settings.System.USER_ROTATION, Surface.ROTATION_0);
        }
        // Auto-rotation is switched off first. SCREEN_ORIENTATION_LANDSCAPE maps to ROTATION_90,
        // and every other value maps to ROTATION_0.
        Settings.System.putInt(resolver, Settings.System.ACCELEROMETER_ROTATION, 0);
        Settings.System.putInt(resolver, Settings.System.USER_ROTATION,
                orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ? Surface.ROTATION_90 : Surface.ROTATION_0);
    }

    /** Puts back the rotation settings found by the first lockRotation; nothing if not locked. */
    public void unlockRotation() {
        if (savedAutoRotation < 0) {
            return;
        }
        AppLog.d(TAG, "unlockRotation");
        ContentResolver resolver = context.getContentResolver();
        // Writes the settings back in the reverse order of lockRotation. Resetting
        // savedAutoRotation to -1 makes the next lock save afresh.
        Settings.System.putInt(resolver, Settings.System.USER_ROTATION, savedUserRotation);
        Settings.System.putInt(resolver, Settings.System.ACCELEROMETER_ROTATION, savedAutoRotation);
        savedAutoRotation = -1;
    }

    public void keepScreenAwake() {
        AppLog.d(TAG, "keepScreenAwake");
        // Acquired without a timeout, so the lock is held until releaseScreenAwake or stop.
        wakeLock.acquire();
    }

    public void releaseScreenAwake() {
        // The isHeld check makes a release with no earlier acquire do nothing.
        if (wakeLock.isHeld()) {
            AppLog.d(TAG, "releaseScreenAwake");
            wakeLock.release();
        }
    }

    public void stop() {
        // Dimming is cleared so that a later setBeaming(true) starts undimmed. setBeaming(false)
        // then removes the window, and no listeners, rotation lock or wake lock are left behind.
        inputListeners.clear();
        dimming = false;
        setBeaming(false);
        unlockRotation();
        releaseScreenAwake();
    }
}
