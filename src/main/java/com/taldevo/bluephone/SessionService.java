package com.taldevo.bluephone;

import android.content.Context;
import android.os.Handler;

import com.taldevo.AppLog;

import java.util.HashMap;

/**
 * The session with the active PC. The first commit does not show its work; it has only the
 * members MainService calls. Listeners are kept with the handler they are to be called on.
 */
public class SessionService {
    private static final String TAG = SessionService.class.getSimpleName();

    private final String peerAddress;
    private final HashMap<SessionListener, Handler> listeners = new HashMap<>();

    public interface SessionListener {
        void onSessionUpdated();

        void onPeerReconnected();

        void onSessionClosed();
    }

    public SessionService(Context context, String peerAddress) {
        this.peerAddress = peerAddress;
    }

    public synchronized void addListener(SessionListener listener, Handler handler) {
        listeners.put(listener, handler);
    }

    public void update() {
        AppLog.debug(TAG, "update: session with " + peerAddress);
    }
}
