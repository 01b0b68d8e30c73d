/*
 * Acts as the launcher screen once setup is done. While PermissionUtils reports missing access,
 * onCreate sends the user to SetupActivity and closes. Otherwise it initializes the app, attaches
 * a TrackpadTouchListener to the touch pad and listens for MainService's connection-state
 * broadcast. Each broadcast reruns updateConnectionState, which shows the connected or
 * not-connected text and hands the trackpad the PointerService only while connected. The launch
 * intent and later intents may also carry a permission request in their bundle extra.
 */
package com.taldevo.bluephone;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.TextView;

import com.taldevo.AppLog;
import com.taldevo.asus.sync.R;
import com.taldevo.bluephone.setup.PermissionUtils;
import com.taldevo.bluephone.setup.SetupActivity;
import com.taldevo.bluephone.startup.AppInitializer;
import com.taldevo.locator.ServiceLocator;
import com.taldevo.services.pointer.PointerService;
import com.taldevo.utils.ContextUtils;

/**
 * The launcher screen: sends the user through setup while access is missing, shows whether a PC
 * is connected, and hosts the trackpad that moves the PC's pointer.
 */
public class MainActivity extends Activity {
    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Request code for permissions asked through the bundle extra; the result handler only logs
     * it.
     */
    private static final int PERMISSIONS_REQUEST_CODE = 1;

    /**
     * Stays null when onCreate leaves early for setup, which is how onDestroy knows whether
     * anything was registered.
     */
    private TrackpadTouchListener trackpad;
    private View touchPad;

    /**
     * The broadcast's contents are ignored; any delivery just rereads the state from MainService.
     */
    private final BroadcastReceiver connectionStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppLog.d(TAG, "connection state changed");
            updateConnectionState();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!PermissionUtils.hasFullAccess(this)) {
            AppLog.d(TAG, "onCreate: missing access, launching setup");
            startActivity(new Intent(this, SetupActivity.class));
            finish();
            return;
        }
        AppInitializer.initialize(this);
        setContentView(R.layout.main);

        touchPad = findViewById(R.id.touch_pad);
        trackpad = new TrackpadTouchListener(this);
        trackpad.setStateListener(new TrackpadTouchListener.TrackpadStateListener() {
            @Override
            public void onStateChanged(boolean activated) {
                // runOnUiThread keeps the alpha change on the main thread, whichever thread
                // reports the state change.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateTrackpadView();
                    }
                });
            }
        });
        touchPad.setOnTouchListener(trackpad);
        // Also registered as component callbacks, so the trackpad receives configuration and
        // memory events; onDestroy undoes this.
        registerComponentCallbacks(trackpad);

        // Only senders holding the permission from ContextUtils reach this receiver. The state is
        // then read once directly, so the screen is right before any broadcast arrives.
        registerReceiver(connectionStateReceiver, new IntentFilter(MainService.ACTION_CONNECTION_STATE_CHANGED),
                ContextUtils.getBroadcastPermission(this), null);
        updateConnectionState();
        requestPermissionFromIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        requestPermissionFromIntent(intent);
    }

    @Override
    protected void onDestroy() {
        // The trackpad and the receiver are set up together, once setup is complete.
        if (trackpad != null) {
            unregisterReceiver(connectionStateReceiver);
            unregisterComponentCallbacks(trackpad);
            trackpad.stop();
        }
        super.onDestroy();
    }

    /**
     * LinkService asks for a permission it lacks through the "bundle" extra.
     */
    private void requestPermissionFromIntent(Intent intent) {
        // A request needs both a true requestPermission flag and a non-null requestPermissionName,
        // and only one permission is asked per intent.
        Bundle bundle = intent.getBundleExtra("bundle");
        if (bundle != null && bundle.getBoolean("requestPermission")) {
            String permission = bundle.getString("requestPermissionName");
            if (permission != null) {
                AppLog.d(TAG, "requesting permission " + permission);
                ActivityCompat.requestPermissions(this, new String[]{permission}, PERMISSIONS_REQUEST_CODE);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        AppLog.d(TAG, "onRequestPermissionsResult: " + requestCode);
    }

    private void updateConnectionState() {
        MainService.LocalBinder binder = MainService.getLocalBinder();
        // The name is read only when connected. For a peer named Desk the text becomes the
        // connected_to string, a space and Desk; with no name it is the string alone.
        boolean connected = binder != null && binder.isAppConnected();
        String peerName = connected ? binder.getPeerName() : null;
        AppLog.d(TAG, "updateConnectionState: connected=" + connected + ", peer=" + peerName);

        TextView connectedView = findViewById(R.id.connected);
        connectedView.setText(getString(R.string.connected_to) + (peerName != null ? " " + peerName : ""));
        connectedView.setVisibility(connected ? View.VISIBLE : View.GONE);
        findViewById(R.id.not_connected).setVisibility(connected ? View.GONE : View.VISIBLE);

        ServiceLocator serviceLocator = ServiceLocator.getInstance();
        // Passing null while disconnected, or when the locator or service is missing, detaches the
        // trackpad from the PC's pointer, and the pad is then redrawn to match.
        trackpad.setPointerService(connected && serviceLocator != null ? serviceLocator.get(PointerService.class) : null);
        updateTrackpadView();
    }

    private void updateTrackpadView() {
        // The pad is dimmed while the PC's pointer can't be moved.
        touchPad.setAlpha(trackpad.isTrackpadActive() ? 1f : 0.3f);
    }
}
