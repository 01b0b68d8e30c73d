// Stand-in for the phone's Bluetooth HID device link to the PC, a device this build can't drive:
// connect moves CONNECTING -> CONNECTED and disconnect DISCONNECTING -> DISCONNECTED at once,
// with no HID device behind them.
package com.taldevo.bluephone;

import android.os.Handler;

import com.taldevo.AppLog;

/**
 * The phone's Bluetooth HID device role towards the active PC. The HID device itself is
 * hardware this build does not drive: connect and disconnect move the state and report each
 * change through the caller's handler.
 */
public class HidDeviceService {
    private static final String TAG = HidDeviceService.class.getSimpleName();

    public enum ConnectionState {
        CONNECTING, CONNECTED, DISCONNECTING, DISCONNECTED
    }

    public interface ConnectionStateListener {
        void onConnectionStateChanged(ConnectionState state);
    }

    public interface DisconnectCallback {
        void onSuccess();

        void onFailure(int reason);
    }

    private final String peerAddress;
    private ConnectionState state = ConnectionState.DISCONNECTED;
    private ConnectionStateListener listener;
    private Handler listenerHandler;

    public HidDeviceService(String peerAddress) {
        this.peerAddress = peerAddress;
    }

    public synchronized void connect(ConnectionStateListener listener, Handler handler) {
        this.listener = listener;
        listenerHandler = handler;
        if (state != ConnectionState.CONNECTED) {
            setState(ConnectionState.CONNECTING);
            setState(ConnectionState.CONNECTED);
        }
    }

    public synchronized void disconnect(final DisconnectCallback callback, Handler handler) {
        if (state != ConnectionState.DISCONNECTED) {
            setState(ConnectionState.DISCONNECTING);
            setState(ConnectionState.DISCONNECTED);
        }
        listener = null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess();
            }
        });
    }

    private void setState(final ConnectionState newState) {
        AppLog.debug(TAG, "HID " + peerAddress + ": " + state + " -> " + newState);
        state = newState;
        final ConnectionStateListener current = listener;
        if (current != null) {
            listenerHandler.post(new Runnable() {
                @Override
                public void run() {
                    current.onConnectionStateChanged(newState);
                }
            });
        }
    }
}
