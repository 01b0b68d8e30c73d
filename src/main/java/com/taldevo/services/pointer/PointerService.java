/*
 * Forwards pointer moves and button presses to the pointer server only while active, which means
 * started and with the link to the PC up. start() gives the server the key and subscribes to the
 * link manager's up and down signals. Each signal posts the new link state to the main looper,
 * where setState recomputes active and tells the listener only when the value flips. stop() cuts
 * the subscriptions and clears both flags on the caller's thread.
 */
package com.taldevo.services.pointer;

import android.content.Context;
import android.os.Handler;

import com.taldevo.AppLog;
import com.taldevo.swig.common.DoubleAddressCallbackErrorCodeCallback;
import com.taldevo.swig.common.ErrorCodeCallback;
import com.taldevo.swig.common.SignalConnection;
import com.taldevo.swig.common.VoidCallback;
import com.taldevo.swig.connectivity.LinkServerManager;
import com.taldevo.swig.services.PointerServer;

import java.nio.ByteBuffer;

/**
 * Moves and clicks the PC's pointer through the pointer server. The pointer is active while the
 * service is started and the link to the PC is up; state changes are reported on the main thread.
 */
public class PointerService {
    private static final String TAG = PointerService.class.getSimpleName();

    public interface PointerStateListener {
        void onStateChanged(boolean on);
    }

    private final Handler handler;
    private final PointerServer pointerServer;
    private final LinkServerManager linkServerManager;
    /**
     * The array is kept as given and copied into a fresh direct buffer on each start().
     */
    private final byte[] key;
    private volatile boolean started;
    /**
     * linkUp changes only through signals that start() subscribes to, and stop() resets it to
     * false, so it is false whenever start() runs and the pointer becomes active only on a link-up
     * signal after start().
     */
    private volatile boolean linkUp;
    private volatile PointerStateListener stateListener;
    private SignalConnection linkUpConnection;
    private SignalConnection linkDownConnection;

    public PointerService(Context context, PointerServer pointerServer, LinkServerManager linkServerManager, byte[] key) {
        this.handler = new Handler(context.getMainLooper());
        this.pointerServer = pointerServer;
        this.linkServerManager = linkServerManager;
        this.key = key;
    }

    public void start() {
        AppLog.d(TAG, "start");
        // A direct buffer lives outside the Java heap, where native code can reach it; its length
        // is passed separately, and an empty key gives an empty buffer and length 0.
        ByteBuffer keyBuffer = ByteBuffer.allocateDirect(key.length);
        keyBuffer.put(key);
        pointerServer.setKey(keyBuffer, key.length);
        // Both connections are kept so stop() can cut them; the ErrorCodeCallback passed with a
        // link-up is left uncalled here.
        linkUpConnection = linkServerManager.getOnLinkUp().connect(new DoubleAddressCallbackErrorCodeCallback() {
            @Override
            public void call(String targetAddress, String selfAddress, ErrorCodeCallback callback) {
                // Only listens: WifiDirectSocksManager answers the core once SOCKS has started.
                postLinkState(true);
            }
        });
        linkDownConnection = linkServerManager.getOnLinkDown().connect(new VoidCallback() {
            @Override
            public void call() {
                postLinkState(false);
            }
        });
        // Sets started while keeping linkUp, which is false at this point, so active stays false
        // and the listener is not called.
        setState(true, linkUp);
    }

    public void stop() {
        AppLog.d(TAG, "stop");
        // The null checks let stop() run before start() or twice without failing.
        if (linkUpConnection != null) {
            linkUpConnection.disconnect();
            linkUpConnection = null;
        }
        if (linkDownConnection != null) {
            linkDownConnection.disconnect();
            linkDownConnection = null;
        }
        // If the pointer was active, the listener gets onStateChanged(false) on the caller's
        // thread.
        setState(false, false);
    }

    public boolean isActive() {
        return started && linkUp;
    }

    /**
     * The listener is called from setState: on the main looper for link changes, and on the
     * caller's thread for start() and stop(). Passing null stops the calls.
     */
    public void setStateListener(PointerStateListener listener) {
        stateListener = listener;
    }

    /** Holds the button down (true) or lets it go (false). */
    public void setPressed(boolean pressed) {
        // Both branches do nothing while the pointer is inactive.
        if (pressed) {
            pressButton();
        } else {
            releaseButton();
        }
    }

    public void moveBy(int dx, int dy) {
        // The offsets are relative and passed on unchanged; while inactive the move is dropped
        // without notice.
        if (isActive()) {
            pointerServer.move(dx, dy);
        }
    }

    public void pressButton() {
        if (isActive()) {
            pointerServer.pressButton();
        }
    }

    public void releaseButton() {
        if (isActive()) {
            pointerServer.releaseButton();
        }
    }

    /**
     * Link signals arrive on the thread that fires them; posting moves setState onto the main
     * looper, so link changes and their listener calls run there in arrival order.
     */
    private void postLinkState(final boolean up) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // started is read when the post runs, not when the signal fired, so a link change
                // queued before stop() can't turn the pointer back on.
                setState(started, up);
            }
        });
    }

    /**
     * Example: with started true and linkUp false the pointer is inactive; a link-up sets linkUp
     * to true, active flips from false to true and the listener gets onStateChanged(true); a
     * second link-up leaves active true and calls nothing.
     */
    private void setState(boolean started, boolean linkUp) {
        boolean wasActive = isActive();
        this.started = started;
        this.linkUp = linkUp;
        boolean active = isActive();
        AppLog.d(TAG, "setState: started=" + started + ", linkUp=" + linkUp);
        // The listener is read once into a local, so a concurrent setStateListener(null) between
        // the check and the call can't cause a NullPointerException.
        PointerStateListener listener = stateListener;
        if (active != wasActive && listener != null) {
            listener.onStateChanged(active);
        }
    }
}
