/*
 * Keeps only the peer address it is given. addListener accepts and drops listeners along with
 * their handler, so no SessionListener callback is ever made, and update just logs the address at
 * debug level.
 */
package com.taldevo.bluephone;

import android.content.Context;
import android.os.Handler;

import com.taldevo.AppLog;

/**
 * The session with the active PC. A placeholder with only the members MainService calls.
 */
public class SessionService {
    private static final String TAG = SessionService.class.getSimpleName();

    private final String peerAddress;

    public interface SessionListener {
        void onSessionUpdated();

        void onPeerReconnected();

        void onSessionClosed();
    }

    public SessionService(Context context, String peerAddress) {
        this.peerAddress = peerAddress;
    }

    public void addListener(SessionListener listener, Handler handler) {
    }

    public void update() {
        AppLog.debug(TAG, "update: session with " + peerAddress);
    }
}
