/*
 * Registers a callback for networks with NET_CAPABILITY_INTERNET as soon as the object is
 * constructed. The callback stays registered until release is called. It only logs when a network
 * becomes available or is lost, and nothing else in the class reacts to those events.
 */
package com.taldevo.source;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import com.taldevo.AppLog;
import com.taldevo.swig.avstack.INetworkStateProvider;

/** Follows the networks with internet access for the native stream stack until release(). */
public class NetworkStateProvider extends INetworkStateProvider {
    private static final String TAG = "NetworkStateProvider";

    private final ConnectivityManager connectivityManager;

    /**
     * Kept in a field because unregisterNetworkCallback needs the same object that was registered.
     */
    private final ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            AppLog.d(TAG, "onAvailable " + network);
        }

        @Override
        public void onLost(Network network) {
            AppLog.d(TAG, "onLost " + network);
        }
    };

    public NetworkStateProvider(Context context) {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        connectivityManager.registerNetworkCallback(new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(), callback);
    }

    public void release() {
        connectivityManager.unregisterNetworkCallback(callback);
    }
}
