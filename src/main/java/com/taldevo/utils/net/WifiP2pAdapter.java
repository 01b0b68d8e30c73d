/*
 * Builder.build creates the adapter, which opens a channel and registers a receiver for the four
 * p2p broadcasts on a Handler over the given looper. The receiver tracks whether p2p is enabled
 * and forwards events to the current Listener. Connection broadcasts pass through
 * onConnectionChanged, which uses the connected and connectRequested flags to report each group
 * once and to ask the listener before accepting a group it did not start. Commands go to
 * WifiP2pManager on the current channel, which is reopened whenever the framework drops it.
 */
package com.taldevo.utils.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;

import com.taldevo.AppLog;

/**
 * Wraps WifiP2pManager on one channel: turns the p2p broadcasts into Listener calls, and runs
 * every callback on the looper given to the Builder.
 */
public class WifiP2pAdapter {
    private static final String TAG = "WifiP2pAdapter";

    /**
     * The mode only appears in the creation log, so SOURCE and SINK behave the same here.
     */
    public enum Mode { SOURCE, SINK }

    public interface Listener {
        void onP2pEnabled(boolean enabled);
        void onDiscoveryStarted();
        void onDiscoveryStopped();
        void onPeerListChanged(WifiP2pDeviceList peers);
        void onPeerConnecting(boolean isOwner);
        void onPeerConnected(WifiP2pGroup group, WifiP2pInfo info);
        /** A group formed that this adapter did not request; false removes it. */
        boolean onConnectionRequest(String remoteAddress);
        void onPeerDisconnected();
        /** The channel to the p2p framework was lost and has been opened again. */
        void onReset();
    }

    /**
     * Adds no methods, so any implementation can be passed straight to WifiP2pManager.
     */
    public interface ActionListener extends WifiP2pManager.ActionListener {
    }

    public static class Builder {
        /**
         * mode and controlPort are only logged. The looper runs both the channel callbacks and the
         * broadcast receiver.
         */
        public WifiP2pAdapter build(Context context, Mode mode, WifiP2pManager.ChannelListener channelListener,
                                    int controlPort, Looper looper) {
            return new WifiP2pAdapter(context, mode, channelListener, controlPort, looper);
        }
    }

    private final Context context;
    private final WifiP2pManager manager;
    private final Looper looper;
    private final WifiP2pManager.ChannelListener channelListener;
    private WifiP2pManager.Channel channel;
    /**
     * volatile because setListener may run on another thread. Each handler reads it once into a
     * local, so a change in the middle of a call cannot produce a null call.
     */
    private volatile Listener listener;
    /**
     * Starts false and becomes true only when a state broadcast reports p2p enabled; until then
     * discoverPeers fails.
     */
    private boolean enabled;
    private boolean connected;
    private boolean connectRequested;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
                // Updated before the listener check, so discoverPeers sees the right state even
                // while no listener is set.
                enabled = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1) == WifiP2pManager.WIFI_P2P_STATE_ENABLED;
            }
            Listener l = listener;
            if (l == null) return;
            if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
                l.onP2pEnabled(enabled);
            } else if (WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION.equals(action)) {
                if (intent.getIntExtra(WifiP2pManager.EXTRA_DISCOVERY_STATE, -1) == WifiP2pManager.WIFI_P2P_DISCOVERY_STARTED) {
                    l.onDiscoveryStarted();
                } else {
                    l.onDiscoveryStopped();
                }
            } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
                WifiP2pDeviceList peers = intent.getParcelableExtra(WifiP2pManager.EXTRA_P2P_DEVICE_LIST);
                // A missing device list is reported as an empty one, so the listener never
                // receives null.
                l.onPeerListChanged(peers != null ? peers : new WifiP2pDeviceList());
            } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
                onConnectionChanged(l, intent);
            }
        }
    };

    private WifiP2pAdapter(Context context, Mode mode, WifiP2pManager.ChannelListener channelListener,
                           int controlPort, Looper looper) {
        // The application context is used both for the channel and for registering the receiver,
        // so an activity context passed in is not held.
        this.context = context.getApplicationContext();
        this.looper = looper;
        this.channelListener = channelListener;
        manager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
        AppLog.d(TAG, "created, mode=" + mode + ", port=" + controlPort);
        openChannel();
        IntentFilter filter = new IntentFilter(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        // The Handler makes onReceive run on the given looper. The null permission means senders
        // need no permission.
        this.context.registerReceiver(receiver, filter, null, new Handler(looper));
    }

    private void openChannel() {
        // On a dropped channel, the outside ChannelListener is told first, then a new channel
        // replaces the field, and only then does the Listener get onReset. Calls made from onReset
        // therefore use the new channel.
        channel = manager.initialize(context, looper, new WifiP2pManager.ChannelListener() {
            @Override
            public void onChannelDisconnected() {
                AppLog.d(TAG, "onChannelDisconnected");
                if (channelListener != null) channelListener.onChannelDisconnected();
                openChannel();
                Listener l = listener;
                if (l != null) l.onReset();
            }
        });
    }

    private void onConnectionChanged(Listener l, Intent intent) {
        NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
        WifiP2pInfo info = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO);
        WifiP2pGroup group = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_GROUP);
        // A formed, connected group is reported once, because later broadcasts while connected
        // return early. A group not started through connect is offered to onConnectionRequest with
        // the group owner's address. A false answer removes the group and leaves connected false.
        if (networkInfo != null && networkInfo.isConnected() && info != null && info.groupFormed) {
            if (connected) return;
            if (!connectRequested && !l.onConnectionRequest(info.groupOwnerAddress.getHostAddress())) {
                manager.removeGroup(channel, null);
                return;
            }
            connected = true;
            connectRequested = false;
            l.onPeerConnected(group, info);
        } else if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
            l.onPeerConnecting(info != null && info.isGroupOwner);
        } else if (connected) {
            connected = false;
            l.onPeerDisconnected();
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void release() {
        // After this no broadcasts reach the Listener, but channel callbacks such as onReset can
        // still arrive.
        context.unregisterReceiver(receiver);
    }

    public void requestPersistentGroupInfo(WifiP2pManager.PersistentGroupInfoListener groupInfoListener) {
        manager.requestPersistentGroupInfo(channel, groupInfoListener);
    }

    /** Fails with -1 while p2p is off. */
    public void discoverPeers(ActionListener actionListener) {
        // -1 is none of WifiP2pManager's failure reasons, which tells the caller the adapter
        // refused the call itself.
        if (!enabled) {
            actionListener.onFailure(-1);
            return;
        }
        manager.discoverPeers(channel, actionListener);
    }

    public void stopPeerDiscovery(ActionListener actionListener) {
        manager.stopPeerDiscovery(channel, actionListener);
    }

    public void connect(String deviceAddress, int groupOwnerIntent, ActionListener actionListener) {
        WifiP2pConfig config = new WifiP2pConfig();
        // groupOwnerIntent ranges from 0 to 15 in WifiP2pConfig, and higher values ask more
        // strongly for this device to be group owner.
        config.deviceAddress = deviceAddress;
        config.groupOwnerIntent = groupOwnerIntent;
        // Set before the call so that the next formed group is accepted without asking the
        // listener. It is cleared when a group forms or on disconnect.
        connectRequested = true;
        manager.connect(channel, config, actionListener);
    }

    /** A requested disconnect is reported through actionListener only, not as onPeerDisconnected. */
    public void disconnect(ActionListener actionListener) {
        // Clearing connected beforehand is what keeps the disconnect broadcast that follows from
        // reaching onPeerDisconnected.
        connectRequested = false;
        connected = false;
        manager.removeGroup(channel, actionListener);
    }

    public void cancelConnect(ActionListener actionListener) {
        manager.cancelConnect(channel, actionListener);
    }

    public void deletePersistentGroup(int networkId, ActionListener actionListener) {
        manager.deletePersistentGroup(channel, networkId, actionListener);
    }
}
