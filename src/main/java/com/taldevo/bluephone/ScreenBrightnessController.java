/*
 * Darkens the phone's default display while a beaming sink is connected, and restores it on
 * disconnect. register() subscribes to the two broadcasts, whose receiver calls
 * setDarkeningEnabled. unregister() lifts the darkening before removing the receiver. The display
 * service handle is fetched once in the constructor and reused for every change.
 */
package com.taldevo.bluephone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.display.IDisplayManager;
import android.os.RemoteException;
import android.os.ServiceManager;

import com.taldevo.AppLog;
import com.taldevo.utils.ContextUtils;

public class ScreenBrightnessController {
    private static final String logTag = ScreenBrightnessController.class.getSimpleName();
    private final Context context;
    private IDisplayManager displayManager;

    public ScreenBrightnessController(Context context) {
        this.context = context;
        // Talks to the system "display" service directly through its binder interface instead of the
        // public DisplayManager.
        displayManager = IDisplayManager.Stub.asInterface(ServiceManager.getService("display"));
    }

    /**
     * Connected switches darkening on and disconnected switches it off. Any other action is
     * ignored, and repeated broadcasts simply resend the same brightness.
     */
    private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.taldevo.bluephone.action.BEAMING_SINK_CONNECTED")) {
                setDarkeningEnabled(true);
            } else if (intent.getAction().equals("com.taldevo.bluephone.action.BEAMING_SINK_DISCONNECTED")) {
                setDarkeningEnabled(false);
            }
        }
    };

    /**
     * Nothing changes brightness until this is called. Only senders holding the permission
     * returned by ContextUtils can reach the receiver.
     */
    public void register() {
        IntentFilter filter = new IntentFilter("com.taldevo.bluephone.action.BEAMING_SINK_CONNECTED");
        filter.addAction("com.taldevo.bluephone.action.BEAMING_SINK_DISCONNECTED");
        context.registerReceiver(connectionReceiver, filter, ContextUtils.getBroadcastPermission(context), null);
    }

    /**
     * The change travels over binder. A RemoteException is caught with no further action, so the
     * debug line above is the only trace of the attempt.
     */
    private void setDarkeningEnabled(boolean enabled) {
        AppLog.d(logTag, "setScreenDarkeningEnabled: enabled=" + enabled);
        try {
            // A temporary brightness of 0 on the default display darkens the screen; NaN removes it
            displayManager.setTemporaryBrightness(android.view.Display.DEFAULT_DISPLAY, enabled ? 0f : Float.NaN);
        } catch (RemoteException e) {
        }
    }

    public void unregister() {
        // Clears the darkening first, so the screen is not left dark once broadcasts stop
        // arriving. unregisterReceiver throws IllegalArgumentException if register() was never
        // called.
        setDarkeningEnabled(false);
        context.unregisterReceiver(connectionReceiver);
    }
}
