// Stand-in for the native streaming stack's fast mouse channel: connect() only marks it
// connected; nothing is sent.
package com.taldevo.source;

import com.taldevo.AppLog;

/**
 * The fast mouse channel to the PC that the video source draws the pointer with. The native
 * streaming stack carries it; this side keeps the address and whether it is connected.
 */
public class FastMouseClient {
    private static final String TAG = FastMouseClient.class.getSimpleName();
    private final MouseAddress address;
    private boolean connected;

    public FastMouseClient(MouseAddress address) {
        this.address = address;
    }

    public void connect() {
        AppLog.d(TAG, "connect: " + address.getAddress());
        connected = true;
    }

    public void disconnect() {
        AppLog.d(TAG, "disconnect");
        connected = false;
    }

    public MouseAddress getAddress() {
        return address;
    }

    public boolean isConnected() {
        return connected;
    }
}
