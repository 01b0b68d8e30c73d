/*
 * start() subscribes to the RMI server's handshake-request and disconnection signals and re-posts
 * each event to the listener on the handler's looper, so the listener never runs on the thread
 * that fired the signal. Each handshake comes with a HandshakeCallback whose accept() calls back
 * into the same server for that peer. stop() cuts both signal connections and drops queued events.
 * disconnect() asks the server to drop the link, and it does nothing until start() has stored the
 * server.
 */
package com.taldevo.services.connectivity;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.taldevo.AppLog;
import com.taldevo.swig.common.AddressCallback;
import com.taldevo.swig.common.SignalConnection;
import com.taldevo.swig.connectivity.ConnectivityRmiServer;

/**
 * Passes the PC's handshake and disconnection from the RMI server to a listener on the given looper.
 */
public class ConnectivityService {
    private static final String TAG = ConnectivityService.class.getSimpleName();
    /**
     * Bound to the looper passed in, so every listener call runs on that looper.
     */
    private final Handler handler;
    private ConnectivityRmiServer server;
    private SignalConnection handshakeConnection;
    /**
     * Kept so stop() can cut the subscription; it is null before start() and after stop().
     */
    private SignalConnection disconnectedConnection;

    public interface ConnectivityListener {
        void onHandshake(String peerAddress, HandshakeCallback callback);

        void onDisconnected(String peerAddress);
    }

    public interface HandshakeCallback {
        void accept();
    }

    public ConnectivityService(Context context, Looper looper) {
        handler = new Handler(looper);
    }

    public void start(final ConnectivityListener listener, final ConnectivityRmiServer server) {
        AppLog.d(TAG, "start");
        // Stored only for disconnect(), which does nothing until this runs.
        this.server = server;
        handshakeConnection = server.getOnHandshakeRequest().connect(new AddressCallback() {
            @Override
            public void call(final String peerAddress) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onHandshake(peerAddress, new HandshakeCallback() {
                            @Override
                            public void accept() {
                                AppLog.d(TAG, "accepting handshake of " + peerAddress);
                                // Runs on whatever thread the listener calls accept() from,
                                // possibly long after the handshake event; if the listener never
                                // calls it, this class sends no answer.
                                server.acceptHandshake(peerAddress);
                            }
                        });
                    }
                });
            }
        });
        disconnectedConnection = server.getOnDisconnected().connect(new AddressCallback() {
            @Override
            public void call(final String peerAddress) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onDisconnected(peerAddress);
                    }
                });
            }
        });
    }

    public void stop() {
        AppLog.d(TAG, "stop");
        // Covers stop() called without start(): both connections are still null then and nothing
        // is disconnected.
        if (handshakeConnection != null) {
            handshakeConnection.disconnect();
            // Both connections are set together in start(), so checking one of them covers both.
            disconnectedConnection.disconnect();
            handshakeConnection = null;
            disconnectedConnection = null;
        }
        // Removes events that fired before the connections were cut but have not run yet, so they
        // don't reach the listener after stop().
        handler.removeCallbacksAndMessages(null);
    }

    public void disconnect() {
        AppLog.d(TAG, "disconnect");
        if (server != null) {
            server.disconnect();
        }
    }
}
