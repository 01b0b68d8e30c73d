/*
 * Connects the native connectivity stack to Android services. start registers Java implementations
 * of the network optimizer, network state provider, Wi-Fi Direct client, Wi-Fi utility and
 * interface monitor with SwigFactory. It then builds a LinkServerManager, adds four link servers
 * and asks the manager to establish its connection. stop undoes this in reverse: it ends the
 * connection, deletes the manager and links, shuts down the Wi-Fi Direct client, releases the
 * state provider and clears all five factories. The Wi-Fi Direct client runs platform callbacks
 * and native requests through one handler thread and allows one pending connect and one pending
 * disconnect. The Wi-Fi utility and interface monitor report access-point details and IPv4
 * interface up or down events back to native code.
 */
package com.taldevo.bluephone;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pGroupList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

import com.taldevo.AppLog;
import com.taldevo.locator.ServiceLocator;
import com.taldevo.network.NetworkOptimizer;
import com.taldevo.source.NetworkStateProvider;
import com.taldevo.swig.avstack.INetworkOptimizer;
import com.taldevo.swig.avstack.INetworkStateProvider;
import com.taldevo.swig.common.Common;
import com.taldevo.swig.common.DoubleAddressErrorCodeCallback;
import com.taldevo.swig.common.ErrorCodeCallback;
import com.taldevo.swig.common.KVStore;
import com.taldevo.swig.common.NetworkInterfaceMonitorErrors;
import com.taldevo.swig.common.StringTwoUintErrorCodeCallback;
import com.taldevo.swig.common.SwigFactory;
import com.taldevo.swig.common.WifiDirectErrors;
import com.taldevo.swig.common.error_code;
import com.taldevo.swig.connectivity.ConnectivityRmiServer;
import com.taldevo.swig.connectivity.EthernetToWiFiLinkServer;
import com.taldevo.swig.connectivity.ILink;
import com.taldevo.swig.connectivity.INetworkInterfaceMonitor;
import com.taldevo.swig.connectivity.IWifiUtil;
import com.taldevo.swig.connectivity.LinkServerManager;
import com.taldevo.swig.connectivity.LocalHostLinkServer;
import com.taldevo.swig.connectivity.WiFiToHotspotLinkServer;
import com.taldevo.swig.connectivity.WiFiToWiFiLinkServer;
import com.taldevo.swig.connectivity.WifiDirectLinkServer;
import com.taldevo.swig.p2p.DiscoveredPeersVector;
import com.taldevo.swig.p2p.IWifiDirectClient;
import com.taldevo.utils.net.WifiP2pAdapter;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Builds the native link servers and hands Java implementations of network services to native code
 * through SwigFactory. start and stop block the calling thread until the link manager has
 * answered.
 */
public class LinkService {

    private static final String TAG = "LinkService";

    /**
     * Application or service context; every implementation built in registerFactories shares it
     * for system services, receivers and activity launches.
     */
    private Context context;

    /**
     * Link servers created in start and added to the manager; stop deletes each one after the
     * manager itself is deleted, then empties the list so a later start begins from nothing.
     */
    private List<ILink> links = new ArrayList<>();
    /**
     * Non-null only between start and stop; stop uses this to decide whether there is a connection
     * to terminate.
     */
    private LinkServerManager linkServerManager;

    private INetworkStateProvider networkStateProvider;
    /**
     * Each implementation and its factory are held in fields from registerFactories until stop, so
     * the same object is handed out for as long as the factory stays registered.
     */
    private SwigFactory.ISwigFactory_NetworkStateProvider networkStateProviderFactory;

    private IWifiUtil wifiUtil;
    private SwigFactory.ISwigFactory_WifiUtil wifiUtilFactory;

    private INetworkOptimizer networkOptimizer;
    private SwigFactory.ISwigFactory_NetworkOptimizer networkOptimizerFactory;

    /**
     * Held with its concrete type so stop can call shutdown, which the native-facing interface
     * does not expose.
     */
    private WifiDirectClientImpl wifiDirectClient;
    private SwigFactory.ISwigFactory_WifiDirectClient wifiDirectClientFactory;

    private SwigFactory.ISwigFactory_NetworkInterfaceMonitor networkInterfaceMonitorFactory;

    LinkService(Context context) {
        this.context = context;
    }


    /**
     * Factories are registered first, so they are in place before the manager and link servers are
     * built and initialised.
     */
    public void start() {
        AppLog.d(TAG, "start: Entering");

        registerFactories();

        // The constructor flag is true unless DeviceCapabilities reports the link manager as
        // disabled.
        linkServerManager = new LinkServerManager(!DeviceCapabilities.isLinkManagerDisabled());
        linkServerManager.init(ServiceLocator.getInstance().get(ConnectivityRmiServer.class));

        // Links are added to the manager in this order: Wi-Fi Direct, Wi-Fi to Wi-Fi, Ethernet to
        // Wi-Fi, then Wi-Fi to hotspot.
        links.add(createWifiDirectLink());
        links.add(createWifiToWifiLink());
        links.add(createEthernetLink());
        links.add(createWifiToHotspotLink());

        for (ILink link : links) {
            linkServerManager.addLink(link);
        }

        // A one-count latch turns the asynchronous establishConnection answer into a blocking
        // call; the callback counts it down whatever error code it gets, so a failed start also
        // returns normally.
        final CountDownLatch latch = new CountDownLatch(1);
        ErrorCodeCallback callback = new ErrorCodeCallback() {
            @Override
            public void call(error_code errorCode) {
                AppLog.d(TAG, "link started: " + errorCode.message());
                latch.countDown();
            }
        };
        linkServerManager.establishConnection(callback);
        try {
            // Waits without a timeout: if the callback never fires, start never returns. On
            // interrupt it only logs and returns as if started.
            latch.await();
            AppLog.d(TAG, "start: finished waiting on link latch");
        } catch (InterruptedException e) {
            AppLog.warn(TAG, "*************************** Critical error: failed to wait for start ***************************", e);
        }

        AppLog.d(TAG, "start: Leaving");
    }

    public void stop() {
        AppLog.d(TAG, "stop: Entering");

        // With no manager there is nothing to terminate, but the Wi-Fi Direct client, state
        // provider and factories are still torn down below.
        if (linkServerManager != null) {

            final CountDownLatch latch = new CountDownLatch(1);
            ErrorCodeCallback callback = new ErrorCodeCallback() {
                @Override
                public void call(error_code errorCode) {
                    AppLog.d(TAG, "link stopped: " + errorCode.message());
                    latch.countDown();
                }
            };
            linkServerManager.terminateConnection(callback);
            try {
                // Unlike the shutdown wait in the Wi-Fi Direct client, this await has no timeout,
                // so stop returns only once terminateConnection has called back or the thread is
                // interrupted.
                latch.await();
                AppLog.d(TAG, "stop: finished waiting on link latch");
            } catch (InterruptedException e) {
                AppLog.warn(TAG, "*************************** Critical error: failed to wait for stop ***************************", e);
            }

            // The manager is deleted before the links it holds; after this getLinkServerManager
            // and getLink return null until the next start.
            linkServerManager.delete();
            linkServerManager = null;

            AppLog.d(TAG, "stop: deleting links");
            for (ILink link : links) {
                link.delete();
            }

            links.clear();
        }

        // shutdown disconnects any Wi-Fi Direct group and stops the client's handler thread before
        // the reference is dropped.
        if (wifiDirectClient != null) {
            wifiDirectClient.shutdown();
            wifiDirectClient = null;
        }

        if (networkStateProvider != null) {
            ((NetworkStateProvider) networkStateProvider).release();
            networkStateProvider = null;
        }

        // Registering null for each factory comes last, after every object those factories handed
        // out has been shut down or released.
        unregisterFactories();

        AppLog.d(TAG, "stop: Leaving");
    }

    public LinkServerManager getLinkServerManager() {
        return linkServerManager;
    }

    /**
     * Returns the manager itself; the return type shows LinkServerManager can be used as an ILink.
     */
    public ILink getLink() {
        return linkServerManager;
    }

    /**
     * Each create method builds one link server and initialises it with the ConnectivityRmiServer
     * from ServiceLocator, the same server the manager was given in start.
     */
    private ILink createEthernetLink() {
        EthernetToWiFiLinkServer linkServer = new EthernetToWiFiLinkServer();
        linkServer.init(ServiceLocator.getInstance().get(ConnectivityRmiServer.class));
        return linkServer;
    }

    private ILink createWifiDirectLink() {
        WifiDirectLinkServer linkServer = new WifiDirectLinkServer();
        linkServer.init(ServiceLocator.getInstance().get(ConnectivityRmiServer.class));
        return linkServer;
    }

    private ILink createWifiToWifiLink() {
        WiFiToWiFiLinkServer linkServer = new WiFiToWiFiLinkServer();
        linkServer.init(ServiceLocator.getInstance().get(ConnectivityRmiServer.class));
        return linkServer;
    }

    private ILink createWifiToHotspotLink() {
        WiFiToHotspotLinkServer linkServer = new WiFiToHotspotLinkServer();
        linkServer.init(ServiceLocator.getInstance().get(ConnectivityRmiServer.class));
        return linkServer;
    }

    private ILink createLocalHostLink() {
        return new LocalHostLinkServer();
    }

    /**
     * Four factories ignore the KVStore and return one shared instance made here, so every native
     * create call gets the same object. The interface-monitor factory instead builds a new monitor
     * for each call, configured from that call's KVStore.
     */
    private void registerFactories() {
        networkOptimizer = new NetworkOptimizer(context);
        networkOptimizerFactory = new SwigFactory.ISwigFactory_NetworkOptimizer() {
            @Override
            public INetworkOptimizer create(KVStore kvStore) {
                return networkOptimizer;
            }
        };
        SwigFactory.registerFactory_NetworkOptimizer(networkOptimizerFactory);

        networkStateProvider = new NetworkStateProvider(context);
        networkStateProviderFactory = new SwigFactory.ISwigFactory_NetworkStateProvider() {
            @Override
            public INetworkStateProvider create(KVStore kvStore) {
                return networkStateProvider;
            }
        };
        SwigFactory.registerFactory_NetworkStateProvider(networkStateProviderFactory);

        wifiDirectClient = new WifiDirectClientImpl();
        wifiDirectClientFactory = new SwigFactory.ISwigFactory_WifiDirectClient() {
            @Override
            public IWifiDirectClient create(KVStore kvStore) {
                return wifiDirectClient;
            }
        };
        SwigFactory.registerFactory_WifiDirectClient(wifiDirectClientFactory);

        wifiUtil = new WifiUtilImpl(context);
        wifiUtilFactory = new SwigFactory.ISwigFactory_WifiUtil() {
            @Override
            public IWifiUtil create(KVStore kvStore) {
                return wifiUtil;
            }
        };
        SwigFactory.registerFactory_WifiUtil(wifiUtilFactory);

        networkInterfaceMonitorFactory = new SwigFactory.ISwigFactory_NetworkInterfaceMonitor() {
            @Override
            public INetworkInterfaceMonitor create(KVStore kvStore) {
                // The KVStore tells the new monitor which link type to watch, so one factory can
                // serve a Wi-Fi link and a hotspot link with separate monitors.
                NetworkInterfaceMonitorImpl networkInterfaceMonitor = new NetworkInterfaceMonitorImpl(kvStore, context);
                // the native side takes ownership of the monitor
                networkInterfaceMonitor.swigReleaseOwnership();
                return networkInterfaceMonitor;
            }
        };
        SwigFactory.registerFactory_NetworkInterfaceMonitor(networkInterfaceMonitorFactory);
    }

    /**
     * Passing null to each register method removes the Java implementations that registerFactories
     * installed.
     */
    private void unregisterFactories() {
        SwigFactory.registerFactory_NetworkOptimizer(null);
        SwigFactory.registerFactory_NetworkStateProvider(null);
        SwigFactory.registerFactory_WifiDirectClient(null);
        SwigFactory.registerFactory_WifiUtil(null);
        SwigFactory.registerFactory_NetworkInterfaceMonitor(null);
    }



    /**
     * Bridges WifiP2pAdapter to the native Wi-Fi Direct interface. Native requests and platform
     * listener events are posted to one HandlerThread, so the pending callbacks and group count
     * are read and written on that thread. A connect stays pending until a peer-connected,
     * peer-disconnected, failure or disconnect event answers it.
     */
    private class WifiDirectClientImpl extends IWifiDirectClient {
        private final static String TAG = "LinkService_WifiDirectClient";

        private WifiManager wifiManager;

        private HandlerThread handlerThread;
        private Handler handler;
        /**
         * Last state reported by onP2pEnabled; false until the adapter first reports, and written
         * on the handler thread.
         */
        private boolean enabled;
        /**
         * Set false when a connection starts or completes, and true when the peer disconnects or a
         * disconnect succeeds.
         */
        private boolean disconnected;

        private WifiP2pAdapter p2pAdapter;
        /**
         * Group owner's IPv4 text address and this device's first IPv4 address on the group
         * interface, both filled in by onPeerConnected and passed to the pending connect callback.
         */
        private String remoteAddress;
        private String localAddress;

        /**
         * At most one connect and one disconnect can be waiting; each is cleared right after it is
         * called, so a callback fires at most once.
         */
        private DoubleAddressErrorCodeCallback pendingConnectCallback;
        private ErrorCodeCallback pendingDisconnectCallback;

        /**
         * Number of persistent groups counted just before a connect; handleConnectSuccess compares
         * the count after connecting against it to detect pairing.
         */
        private int persistentGroupCount;

        WifiDirectClientImpl() {
            AppLog.d(TAG, "ctr");

            // The handler thread must be running before initP2pAdapter, which hands its looper to
            // the adapter builder.
            handlerThread = new HandlerThread(TAG);
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
            enabled = false;
            disconnected = false;
            persistentGroupCount = 0;

            initP2pAdapter();

            wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        }

        /**
         * Each listener event that touches shared state or native callbacks is posted to the
         * handler, so it runs in order with native requests; onPeerConnecting and
         * onPeerDisconnected write the disconnected flag directly on the calling thread.
         */
        private class WifiDirectP2pListener implements WifiP2pAdapter.Listener {
            @Override public void onP2pEnabled(boolean enabled) {
                AppLog.d(TAG, "onP2pEnabled - " + enabled);
                handler.post(new Runnable() {
                    @Override public void run() {
                        WifiDirectClientImpl.this.enabled = enabled;
                        getOnP2pEnabled().call(enabled);
                    }
                });
            }

            @Override public void onDiscoveryStarted() {
                AppLog.d(TAG, "onDiscoveryStarted");
            }

            @Override public void onDiscoveryStopped() {
                AppLog.d(TAG, "onDiscoveryStopped");
                handler.post(new Runnable() {
                    @Override public void run() {
                        // Discovery ending is reported as an update with an empty peer list and an
                        // error code of -1 from the global category.
                        getOnWifiDirectDiscoveryUpdate().call(
                                new DiscoveredPeersVector(),
                                Common.getGlobalCategory().error_code(-1));
                    }
                });
            }

            @Override public void onPeerListChanged(final WifiP2pDeviceList peers) {
                AppLog.d(TAG, "onPeerListChanged");
                handler.post(new Runnable() {
                    @Override public void run() {
                        AppLog.d(TAG, "onPeerListChanged: running on handler");
                        // Each peer's device address is used as both its id and its address.
                        DiscoveredPeersVector p2pPeers = new DiscoveredPeersVector();
                        for (WifiP2pDevice peer : peers.getDeviceList()) {
                            IWifiDirectClient.DiscoveredPeer discoveredPeer = new IWifiDirectClient.DiscoveredPeer();
                            discoveredPeer.setId(peer.deviceAddress);
                            discoveredPeer.setAddress(peer.deviceAddress);
                            discoveredPeer.setName(peer.deviceName);
                            p2pPeers.add(discoveredPeer);
                        }
                        error_code errorCode = new error_code();
                        // From Android 8 onward the peer list is still sent, but the default code
                        // is replaced by DiscoverySuccessfulNotAllowedToReadMac.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            AppLog.d(TAG, "onPeerListChanged: on android 8> we cannot read peers unless in foreground or have a special permission.");
                            errorCode = WifiDirectErrors.getErrorCode(WifiDirectErrors.ErrorCode.DiscoverySuccessfulNotAllowedToReadMac.swigValue());
                        }
                        getOnWifiDirectDiscoveryUpdate().call(p2pPeers, errorCode);
                    }
                });
            }

            @Override public void onPeerConnecting(final boolean isOwner) {
                AppLog.d(TAG, "onPeerConnecting");
                disconnected = false;
            }

            @Override public void onPeerConnected(final WifiP2pGroup wifiP2pGroup, final WifiP2pInfo wifiP2pInfo) {
                AppLog.d(TAG, "onPeerConnected");
                disconnected = false;
                handler.post(new Runnable() {
                    @Override public void run() {
                        AppLog.d(TAG, "onPeerConnected: running on handler");
                        try {
                            // Takes the first IPv4 address on the group's interface as the local
                            // address; any exception while reading the interface or the owner
                            // address fails the pending connect with DhcpFailure.
                            NetworkInterface networkInterface = NetworkInterface.getByName(wifiP2pGroup.getInterface());
                            for (Enumeration<InetAddress> enumeration = networkInterface.getInetAddresses(); enumeration.hasMoreElements();) {
                                InetAddress inetAddress = enumeration.nextElement();
                                if (inetAddress instanceof Inet4Address) {
                                    localAddress = inetAddress.getHostAddress();
                                    break;
                                }
                            }

                            remoteAddress = wifiP2pInfo.groupOwnerAddress.getHostAddress();
                            AppLog.d(TAG, "onPeerConnected: Remote Address: " + remoteAddress);
                            handleConnectSuccess();
                        } catch (Exception e) {
                            e.printStackTrace();
                            handleConnectFailure(WifiDirectErrors.getErrorCode(WifiDirectErrors.ErrorCode.DhcpFailure.swigValue()));
                        }
                    }
                });
            }

            /**
             * Returns false for every incoming connection request.
             */
            @Override public boolean onConnectionRequest(String remoteAddress) {
                return false;
            }

            @Override public void onPeerDisconnected() {
                AppLog.d(TAG, "onPeerDisconnected");
                disconnected = true;
                // Both steps are posted to the handler and run in this order: a pending connect is
                // failed with PeerDisconnected, then a pending disconnect is answered, or native
                // code is told of the disconnection if none was waiting.
                handleConnectFailure(WifiDirectErrors.getErrorCode(WifiDirectErrors.ErrorCode.PeerDisconnected.swigValue()));
                handleDisconnectSuccess();
            }

            @Override public void onReset() {
            }
        }

        private void initP2pAdapter() {
            // Returns early if an adapter exists, so discovery calls can invoke it on each request
            // and only the first call builds one.
            if (p2pAdapter != null) return;

            p2pAdapter = new WifiP2pAdapter.Builder().build(context, WifiP2pAdapter.Mode.SOURCE, null, 1337, handlerThread.getLooper());
            p2pAdapter.setListener(new WifiDirectP2pListener());

            AppLog.d(TAG, "initP2pAdapter - created p2p adapter");
        }

        /**
         * quitSafely, available from API 18, lets messages already due finish before the looper
         * stops, while quit drops the queue. The join waits at most one second, and an interrupt
         * is ignored.
         */
        private void stopP2pThread() {
            AppLog.d(TAG, "killing p2p thread");
            if (!handlerThread.isAlive()) return;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                handlerThread.quitSafely();
            } else {
                handlerThread.quit();
            }

            try {
                AppLog.d(TAG, "joining P2pThread thread.");
                handlerThread.join(1000);
                AppLog.d(TAG, "P2pThread thread is dead.");
            } catch (InterruptedException ignored) {
            }
        }

        /**
         * The disconnect is posted to the handler thread, so it must run before stopP2pThread ends
         * that thread. The wait gives up after five seconds; the await result is not checked, so a
         * timeout continues silently and only an interrupt is logged.
         */
        private void shutdown() {
            AppLog.d(TAG, "fini() - begin");

            if (p2pAdapter != null) {
                final CountDownLatch latch = new CountDownLatch(1);

                ErrorCodeCallback callback = new ErrorCodeCallback() {
                    @Override public void call(error_code errorCode) {
                        latch.countDown();
                    }
                };

                disconnect(callback);

                try {
                    latch.await(5000, TimeUnit.MILLISECONDS);
                } catch (InterruptedException ignored) {
                    AppLog.d(TAG, "fini() disconnect didn't return.");
                }

                p2pAdapter.release();
            }

            stopP2pThread();

            p2pAdapter.setListener(null);
            p2pAdapter = null;

            AppLog.d(TAG, "fini() - end");
        }

        /**
         * Counts persistent groups again after the connection is up. For example, 2 groups before
         * connecting and 3 now gives ConnectedWithPairing, while 2 now gives the default code.
         */
        private void handleConnectSuccess() {
            p2pAdapter.requestPersistentGroupInfo(new WifiP2pManager.PersistentGroupInfoListener() {
                @Override
                public void onPersistentGroupInfoAvailable(final WifiP2pGroupList wifiP2pGroups) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A connection with no pending connect callback was not requested
                            // through connect or was already answered, so it is disconnected
                            // instead of being reported.
                            if (pendingConnectCallback == null) {
                                AppLog.warn(TAG, "onConnectSuccess(): no pending connect: disconnect");

                                disconnect(new ErrorCodeCallback() {
                                    @Override public void call(error_code errorCode) {
                                        AppLog.d(TAG, "onConnectSuccess(): disconnected unsolicited connection " +
                                                errorCode.message());
                                    }
                                });
                                return;
                            }

                            int groupCount = 0;
                            // A null group list, or a list that returns no groups, counts as zero
                            // groups.
                            if (wifiP2pGroups != null) {
                                Collection<WifiP2pGroup> wifiP2pGroupList = wifiP2pGroups.getGroupList();
                                if (wifiP2pGroupList != null) {
                                    groupCount = wifiP2pGroupList.size();
                                }
                            }

                            AppLog.info(TAG, String.format("onConnectSuccess(): " +
                                    "current persist group count=%d, before connection=%d",
                                    groupCount, persistentGroupCount));

                            // a new persistent group after connecting means the devices were paired
                            if (groupCount > persistentGroupCount)
                                pendingConnectCallback.call(localAddress, remoteAddress,
                                        WifiDirectErrors.getErrorCode(WifiDirectErrors.ErrorCode.ConnectedWithPairing.swigValue()));
                            else
                                pendingConnectCallback.call(localAddress, remoteAddress, new error_code());

                            pendingConnectCallback = null;
                        }
                    });
                }
            });
        }

        private void handleConnectFailure(final error_code errorCode) {
            handler.post(new Runnable() {
                @Override public void run() {
                    if (pendingConnectCallback != null) {
                        pendingConnectCallback.call("0.0.0.0", "0.0.0.0", errorCode);
                        pendingConnectCallback = null;
                    } else {
                        AppLog.warn(TAG, "onConnectFailure(" + errorCode.message() + "): no pending connect");
                    }
                }
            });
        }

        /**
         * With no pending disconnect, a successful disconnect came from the peer or the platform,
         * so native code is told through the onWifiDirectDisconnected callback instead.
         */
        private void handleDisconnectSuccess() {
            handler.post(new Runnable() {
                @Override public void run() {
                    if (pendingDisconnectCallback != null) {
                        pendingDisconnectCallback.call(new error_code());
                        pendingDisconnectCallback = null;
                    } else {
                        AppLog.warn(TAG, "onDisconnectSuccess(): no pending disconnect");
                        getOnWifiDirectDisconnected().call();
                    }
                }
            });
        }

        private void handleDisconnectFailure(final int code) {
            handler.post(new Runnable() {
                @Override public void run() {
                    if (pendingDisconnectCallback != null) {
                        AppLog.d(TAG, "onDisconnectFailure(" + code + "), calling callback");
                        // The raw platform failure code is turned into an error_code in the global
                        // category before it is handed back.
                        pendingDisconnectCallback.call(Common.getGlobalCategory().error_code(code));
                        pendingDisconnectCallback = null;
                    } else {
                        AppLog.warn(TAG, "onDisconnectFailure(" + code + "): no pending disconnect");
                    }
                }
            });
        }

        /**
         * Reads the flag without posting, so it may lag an onP2pEnabled event still queued on the
         * handler.
         */
        @Override public boolean isEnabled() {
            AppLog.d(TAG, "isEnabled - " + enabled);
            return enabled;
        }

        @Override
        public void startDiscovery(final ErrorCodeCallback callback) {
            AppLog.d(TAG, "startDiscovery");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    AppLog.d(TAG, "startDiscovery: running on handler");

                    String board = Build.BOARD;
                    if ("walleye".equals(board) || "taimen".equals(board)) {
                        // on these boards a wifi scan is started before p2p discovery
                        AppLog.d(TAG, "startDiscovery: starting wifi scan, board=" + board);
                        wifiManager.startScan();
                    }

                    // The adapter is created on demand here, so discovery works even after the
                    // adapter has been dropped.
                    initP2pAdapter();
                    // A failure code of -1 maps to InvalidState, and every other failure code maps
                    // to DiscoveryFailure.
                    p2pAdapter.discoverPeers(new WifiP2pAdapter.ActionListener() {
                        @Override
                        public void onSuccess() {
                            callback.call(new error_code());
                        }

                        @Override
                        public void onFailure(int code) {
                            if (code == -1) {
                                callback.call(WifiDirectErrors.getErrorCode(WifiDirectErrors.ErrorCode.InvalidState.swigValue()));
                            } else {
                                callback.call(WifiDirectErrors.getErrorCode(WifiDirectErrors.ErrorCode.DiscoveryFailure.swigValue()));
                            }
                        }
                    });
                }
            });
        }

        @Override
        public void stopDiscovery(final ErrorCodeCallback callback) {
            AppLog.d(TAG, "stopDiscovery");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    AppLog.d(TAG, "stopDiscovery: running on handler");

                    initP2pAdapter();
                    p2pAdapter.stopPeerDiscovery(new WifiP2pAdapter.ActionListener() {
                        @Override
                        public void onSuccess() {
                            callback.call(new error_code());
                        }

                        @Override
                        public void onFailure(int code) {
                            // Every failure reason is reported as DiscoveryFailure, and success as
                            // the default error code.
                            callback.call(WifiDirectErrors.getErrorCode(WifiDirectErrors.ErrorCode.DiscoveryFailure.swigValue()));
                        }
                    });
                }
            });
        }

        @Override
        public void connect(final String deviceAddress, final DoubleAddressErrorCodeCallback callback) {
            AppLog.d(TAG, "connect");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    AppLog.d(TAG, "connect: running on handler");

                    // A second connect while one is pending is refused at once with InvalidState;
                    // the first connect keeps its place.
                    if (pendingConnectCallback != null) {
                        // only one connect operation may be pending
                        AppLog.warn(TAG, "connect(): another connect operation is currently pending");
                        callback.call("0.0.0.0", "0.0.0.0",
                                WifiDirectErrors.getErrorCode(WifiDirectErrors.ErrorCode.InvalidState.swigValue()));
                        return;
                    }

                    // The callback is stored before the asynchronous group count, so a connect
                    // arriving during the count is already refused.
                    pendingConnectCallback = callback;

                    p2pAdapter.requestPersistentGroupInfo(new WifiP2pManager.PersistentGroupInfoListener() {
                        @Override
                        public void onPersistentGroupInfoAvailable(final WifiP2pGroupList wifiP2pGroups) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Reset before counting so that a null group list leaves the
                                    // snapshot at zero and not at the previous connect's value.
                                    persistentGroupCount = 0;
                                    if (wifiP2pGroups != null) {
                                        Collection<WifiP2pGroup> wifiP2pGroupList = wifiP2pGroups.getGroupList();
                                        if (wifiP2pGroupList != null) {
                                            persistentGroupCount = wifiP2pGroupList.size();
                                        }
                                    }

                                    // onSuccess only logs; the pending callback is answered later
                                    // by onPeerConnected, onPeerDisconnected or disconnect. Only
                                    // onFailure answers it here.
                                    p2pAdapter.connect(deviceAddress, 0, new WifiP2pAdapter.ActionListener() {
                                        @Override
                                        public void onSuccess() {
                                            AppLog.d(TAG, "WifiP2pAdapter.connect(): onSuccess()" +
                                                    ", persistent group count=" + persistentGroupCount);
                                        }

                                        @Override
                                        public void onFailure(int reason) {
                                            AppLog.d(TAG, "WifiP2pAdapter.connect(): onFailure(" + reason + ")");
                                            if (pendingConnectCallback != null) {
                                                error_code errorCode;
                                                // WifiP2pManager.ERROR maps to
                                                // ConnectionFailureInternalError, and any other
                                                // reason, such as BUSY, maps to ConnectionFailure.
                                                if (reason == WifiP2pManager.ERROR) {
                                                    errorCode = WifiDirectErrors.getErrorCode(WifiDirectErrors.ErrorCode.ConnectionFailureInternalError.swigValue());
                                                } else {
                                                    errorCode = WifiDirectErrors.getErrorCode(WifiDirectErrors.ErrorCode.ConnectionFailure.swigValue());
                                                }
                                                pendingConnectCallback.call("0.0.0.0", "0.0.0.0", errorCode);
                                            }
                                            pendingConnectCallback = null;
                                        }
                                    });
                                }
                            });
                        }
                    });
                }
            });
        }

        private void doDisconnect() {
            AppLog.d(TAG, "doDisconnect()");
            // Only WifiP2pManager.ERROR counts as a failed disconnect; any other reason, such as
            // BUSY or P2P_UNSUPPORTED, is answered as success, without setting the disconnected
            // flag.
            p2pAdapter.disconnect(new WifiP2pAdapter.ActionListener() {
                @Override public void onSuccess() {
                    AppLog.d(TAG, "WifiP2pAdapter.doDisconnect(): onSuccess()");
                    disconnected = true;
                    handleDisconnectSuccess();
                }

                @Override public void onFailure(int reason) {
                    AppLog.d(TAG, "WifiP2pAdapter.doDisconnect(): onFailure(" + reason + ")");
                    if (reason == WifiP2pManager.ERROR) {
                        handleDisconnectFailure(reason);
                    } else {
                        handleDisconnectSuccess();
                    }
                }
            });
        }

        private void doCancel() {
            AppLog.d(TAG, "doCancel()");
            // cancelConnect runs first to stop any negotiation in progress; doDisconnect follows
            // whether the cancel succeeded or failed, so a disconnect request always reaches the
            // group removal step.
            p2pAdapter.cancelConnect(new WifiP2pAdapter.ActionListener() {
                @Override public void onSuccess() {
                    AppLog.d(TAG, "WifiP2pAdapter.doCancel(): onSuccess()");
                    doDisconnect();
                }

                @Override public void onFailure(int reason) {
                    AppLog.d(TAG, "WifiP2pAdapter.doCancel(): onFailure(" + reason + ")");
                    doDisconnect();
                }
            });
        }

        @Override
        public void disconnect(final ErrorCodeCallback callback) {
            AppLog.d(TAG, "disconnect()");

            handler.post(new Runnable() {
                @Override
                public void run() {
                    // A connect still waiting is answered with ConnectionAborted before anything
                    // else, so it never stays open once a disconnect has been asked for.
                    if (pendingConnectCallback != null) {
                        AppLog.d(TAG, "disconnect() notifying connect callback we're aborting");
                        pendingConnectCallback.call("0.0.0.0", "0.0.0.0",
                                WifiDirectErrors.getErrorCode(WifiDirectErrors.ErrorCode.ConnectionAborted.swigValue()));
                        pendingConnectCallback = null;
                    }

                    AppLog.d(TAG, "disconnect(): running on handler");
                    // After shutdown has cleared the adapter there is nothing to tear down, so the
                    // caller gets the default code at once and no pending callback is stored.
                    if (p2pAdapter == null) {
                        AppLog.d(TAG, "disconnect(): mP2pAdapter not initialized");
                        callback.call(new error_code());
                        return;
                    }

                    // Stored for handleDisconnectSuccess or handleDisconnectFailure, which the
                    // cancel-then-disconnect chain reaches through its listeners.
                    pendingDisconnectCallback = callback;

                    doCancel();
                }
            });
        }

        /**
         * Deletes groups one at a time, recursing from each delete's listener whether it succeeded
         * or failed. For example, three groups give three delete calls and then one call of the
         * callback with the default code. An empty list answers at once.
         */
        private void removeGroups(ArrayList<WifiP2pGroup> wifiP2pGroups, final ErrorCodeCallback callback) {
            AppLog.d(TAG, "removeGroups");
            if(wifiP2pGroups.isEmpty()) {
                callback.call(new error_code());
                return;
            }

            // remove(0) changes the caller's list; the copy taken next is what the continuation
            // works on.
            final WifiP2pGroup group = wifiP2pGroups.remove(0);
            final ArrayList<WifiP2pGroup> remaining = new ArrayList<>(wifiP2pGroups);
            AppLog.d(TAG, "Removing group " + group.getNetworkName() + " for device " + group.getOwner().deviceName);
            p2pAdapter.deletePersistentGroup(group.getNetworkId(), new WifiP2pAdapter.ActionListener() {
                @Override
                public void onSuccess() {
                    removeGroups(remaining, callback);
                }

                @Override
                public void onFailure(int reason) {
                    removeGroups(remaining, callback);
                }
            });
        }

        @Override
        public void deletePersistentGroup(final String deviceName, final ErrorCodeCallback callback) {
            AppLog.d(TAG, "clearPersistentGroup");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    p2pAdapter.requestPersistentGroupInfo(new WifiP2pManager.PersistentGroupInfoListener() {
                        @Override
                        public void onPersistentGroupInfoAvailable(WifiP2pGroupList wifiP2pGroups) {
                            AppLog.d(TAG, "Removing group for " + deviceName);
                            ArrayList<WifiP2pGroup> groupsToRemove = new ArrayList<>();
                            // Owner device names are compared ignoring case, so a request for
                            // "alpha" also matches a group owned by "Alpha".
                            for (WifiP2pGroup group : wifiP2pGroups.getGroupList()) {
                                AppLog.d(TAG, "Testing group " + group.getNetworkName() + " for device " + group.getOwner().deviceName);
                                if (group.getOwner().deviceName.equalsIgnoreCase(deviceName)) {
                                    groupsToRemove.add(group);
                                }
                            }

                            // When no group belongs to the named device, every persistent group is
                            // queued for deletion; an empty group list still ends with the
                            // callback getting the default code.
                            if (groupsToRemove.size() == 0) {
                                AppLog.d(TAG, "Could not find peer in groups - so just in case, we are removing all persistent groups");
                                for (WifiP2pGroup group : wifiP2pGroups.getGroupList()) {
                                    AppLog.d(TAG, "Adding group " + group.getNetworkName() + " for device " + group.getOwner().deviceName);
                                    groupsToRemove.add(group);
                                }
                            }

                            removeGroups(groupsToRemove, callback);
                        }
                    });
                }
            });
        }
    }

    /**
     * Tracks the access point the device is connected to and reports it to native code. Connection
     * broadcasts give SSID, channel and BSSID with no width, and scan results for the same BSSID
     * fill in the width. Scan results also answer callbacks registered by BSSID.
     */
    private class WifiUtilImpl extends IWifiUtil {

        String ssid;
        long channel;
        long channelWidth;
        String bssid;
        /**
         * True from start until the first updateNetwork call, which then always notifies; refresh
         * and the scan-result match are skipped while it is true.
         */
        boolean pending;
        private Context context;
        private WifiStateReceiver receiver;
        WifiManager wifiManager;
        /**
         * Keyed by lower-cased BSSID. Entries are added on the main looper, and the receiver,
         * registered without a handler, also runs on the main thread, so the map is only touched
         * there.
         */
        Map<String, StringTwoUintErrorCodeCallback> pendingScanCallbacks;
        /**
         * Set by scanForBSSIDs and passed as force when the matching scan result arrives, so an
         * explicit scan reports even unchanged values once.
         */
        private boolean scanRequested;

        WifiUtilImpl(Context context) {
            receiver = new WifiStateReceiver();
            ssid = "";
            bssid = "";
            pendingScanCallbacks = new HashMap<>();
            this.context = context;
            wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            scanRequested = false;
        }

        @Override
        public void start(ErrorCodeCallback callback) {
            AppLog.d(TAG, "Starting wifi util");
            pending = true;
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            receiver = new WifiStateReceiver();
            // The receiver is registered without a handler, so onReceive runs on the app's main
            // thread.
            context.registerReceiver(receiver, intentFilter);
            callback.call(new error_code());
        }

        @Override
        public void stop(ErrorCodeCallback callback) {
            AppLog.d(TAG, "Stopping wifi util");
            context.unregisterReceiver(receiver);
            callback.call(new error_code());
        }

        @Override
        public void refresh() {
            AppLog.d(TAG, "refresh");
            // Posting to the main looper keeps reads of the fields on the thread the receiver
            // writes them from.
            new Handler(context.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (!pending) {
                        notifyNetworkChanged();
                    }
                }
            });
        }

        private void updateNetwork(String newSSID, long newChannel, long newChannelWidth, String newBssid, boolean force) {
            // Notifies when still pending, when forced, or when any of SSID, channel, width or
            // BSSID differs. For example, a scan result giving width 80 where the stored width is
            // -1 triggers a notification even if the other values match.
            if (pending || !newSSID.equals(ssid) || newChannel != channel || channelWidth != newChannelWidth || !bssid.equals(newBssid) || force) {
                pending = false;

                ssid = newSSID;
                channel = newChannel;
                channelWidth = newChannelWidth;

                bssid = newBssid;

                notifyNetworkChanged();
            }
        }

        private class WifiStateReceiver extends BroadcastReceiver {
            @Override
            public void onReceive(Context context, Intent intent) {

                AppLog.d(TAG, "Wifi Manager broadcast " + intent.getAction());

                if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                    NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();

                    if (networkInfo.getState() == NetworkInfo.State.CONNECTED && wifiInfo != null) {
                        // WifiInfo has no channel width, so -1 is stored; anything other than a
                        // connected state clears the values to empty strings and -1.
                        updateNetwork(wifiInfo.getSSID(), frequencyToChannel(wifiInfo.getFrequency()), -1, wifiInfo.getBSSID(), false);
                    } else {
                        updateNetwork("", -1, -1, "", false);
                    }
                } else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) {
                    // Scan results are ignored entirely without coarse location permission,
                    // including any waiting BSSID callbacks.
                    if (!hasCoarseLocationPermission()) return;
                    AppLog.d(TAG, "got scan results.");
                    List<ScanResult> scanResults = wifiManager.getScanResults();
                    int len = scanResults.size();
                    AppLog.e(TAG, "Scan results:");
                    for (int i = 0; i < len; i++) {
                        AppLog.e(TAG, "  BSSID       = " + scanResults.get(i).BSSID);
                        AppLog.e(TAG, "  SSID        = " + scanResults.get(i).SSID);
                        AppLog.e(TAG, "  Frequency   = " + scanResults.get(i).frequency);

                        String scanResultBssid = scanResults.get(i).BSSID;
                        String scanResultSSID = scanResults.get(i).SSID;
                        long scanResultChannel = frequencyToChannel(scanResults.get(i).frequency);
                        // Width stays 0 below Android 6 and for any width constant not listed; the
                        // 80+80 MHz constant is reported as 81.
                        long channelWidth = 0;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            switch (scanResults.get(i).channelWidth) {
                                case ScanResult.CHANNEL_WIDTH_160MHZ:
                                    channelWidth = 160;
                                    AppLog.e(TAG, "  Width       = 160MHz");
                                    break;
                                case ScanResult.CHANNEL_WIDTH_20MHZ:
                                    channelWidth = 20;
                                    AppLog.e(TAG, "  Width       = 20MHz");
                                    break;
                                case ScanResult.CHANNEL_WIDTH_40MHZ:
                                    channelWidth = 40;
                                    AppLog.e(TAG, "  Width       = 40MHz");
                                    break;
                                case ScanResult.CHANNEL_WIDTH_80MHZ:
                                    channelWidth = 80;
                                    AppLog.e(TAG, "  Width       = 80MHz");
                                    break;
                                case ScanResult.CHANNEL_WIDTH_80MHZ_PLUS_MHZ:
                                    channelWidth = 81;
                                    AppLog.e(TAG, "  Width       = 81MHz");
                                    break;
                            }
                            AppLog.e(TAG, "  centerFreq0 = " + scanResults.get(i).centerFreq0);
                            AppLog.e(TAG, "  centerFreq1 = " + scanResults.get(i).centerFreq1);
                        }
                        // Only the scan result whose BSSID matches the connected one, compared
                        // ignoring case, updates the stored network, and scanRequested is used up
                        // on that match.
                        if (!pending) {
                            if (bssid.toLowerCase().equals(scanResultBssid.toLowerCase())) {
                                updateNetwork(scanResultSSID, scanResultChannel, channelWidth, scanResultBssid, scanRequested);
                                scanRequested = false;
                            }
                        }

                        // remove makes each registered callback fire at most once, on the first
                        // scan result with its BSSID.
                        StringTwoUintErrorCodeCallback scanCallback = pendingScanCallbacks.remove(scanResultBssid.toLowerCase());
                        if (scanCallback != null)
                            scanCallback.call(scanResultSSID, scanResultChannel, channelWidth, new error_code());
                    }
                }
            }
        }

        @Override
        public void addScanPendingBssid(final String bssid, final StringTwoUintErrorCodeCallback callback) {
            new Handler(context.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    pendingScanCallbacks.put(bssid.toLowerCase(), callback);
                }
            });
        }

        /**
         * For 2412 to 2484 MHz: 2437 gives (2437-2412)/5+1 = 6, and 2484, off that step, is channel
         * 14. For 5170 to 5825 MHz: 5180 gives (5180-5170)/5+34 = 36. Anything outside these ranges
         * gives -1.
         */
        private long frequencyToChannel(int freq) {
            long channel = -1;
            // The general formula would give (2484-2412)/5+1 = 15, so the 2484 MHz case is tested
            // first.
            if (freq == 2484) {
                channel = 14;
            } else if (freq >= 2412 && freq <= 2484) {
                channel = (freq - 2412) / 5 + 1;
            } else if (freq >= 5170 && freq <= 5825) {
                channel = (freq - 5170) / 5 + 34;
            }
            return channel;
        }

        /**
         * Below Android 6 permissions are granted at install time, so only API 23 and later need
         * the runtime check.
         */
        private boolean hasCoarseLocationPermission() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                    context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return false;
            } else {
                return true;
            }
        }

        @Override
        public void scanForBSSIDs() {
            new Handler(context.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Without permission no scan starts; MainActivity is launched with a bundle
                    // naming the permission to request. FLAG_ACTIVITY_NEW_TASK is needed to start
                    // an activity from a context that is not an activity.
                    if (!hasCoarseLocationPermission()) {
                        // no location permission: ask for it through the main activity
                        AppLog.d(TAG, "don't have course location, requesting");
                        Intent appIntent = new Intent(context, MainActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("requestPermission", true);
                        bundle.putString("requestPermissionName", Manifest.permission.ACCESS_COARSE_LOCATION);
                        appIntent.putExtra("bundle", bundle);
                        appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        appIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        appIntent.setAction(Intent.ACTION_MAIN);
                        appIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                        AppLog.d(TAG, "starting activity");
                        context.startActivity(appIntent);
                    } else {
                        // Results arrive later as a SCAN_RESULTS_AVAILABLE broadcast handled by
                        // WifiStateReceiver.
                        scanRequested = true;
                        wifiManager.startScan();
                    }
                }
            });
        }

        /**
         * Null SSID or BSSID values, which WifiInfo can return, are sent as empty strings.
         */
        private void notifyNetworkChanged() {
            getOnWifiNetworkChanged().call(
                    ssid != null ? ssid : "",
                    channel,
                    channelWidth,
                    bssid != null ? bssid : "",
                    new error_code());
        }
    }

    /**
     * Reports an IPv4 address going up or down for one link type read from the KVStore. For a
     * Wi-Fi link it watches Wi-Fi networks through ConnectivityManager. For a hotspot link it
     * watches tether broadcasts, and the tethering flag turns them into up and down events.
     */
    private class NetworkInterfaceMonitorImpl extends INetworkInterfaceMonitor {

        private ConnectivityManager connectivityManager;

        private boolean listening;

        private ILink.LinkType linkType;
        private Context context;
        private BroadcastReceiver tetherReceiver;

        /**
         * The tether broadcast action and its extras are hidden API, so their values are spelled
         * out. activeArray is read first, and tetherArray is used when it is missing.
         */
        private static final String TETHER_STATE_CHANGED_ACTION = "android.net.conn.TETHER_STATE_CHANGED";
        private static final String ACTIVE_ARRAY_KEY = "activeArray";
        private static final String TETHER_ARRAY_KEY = "tetherArray";

        /**
         * True while a Wi-Fi interface is tethered with a known address; up and down are only
         * reported when this flag changes, so repeated broadcasts give no duplicate events.
         */
        boolean tethering;

        NetworkInterfaceMonitorImpl(KVStore kvStore, Context context) {
            listening = false;
            linkType = ILink.LinkType.LinkUnknown;
            tethering = false;
            tetherReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent == null) {
                        return;
                    }

                    if (intent.getAction() != null && intent.getAction().equals(TETHER_STATE_CHANGED_ACTION)) {
                        AppLog.d(TAG, "NetworkInterfaceMonitor::Tethering tethering state changed.");

                        // With neither array present, an active tethering session is reported
                        // down; without one, the broadcast is ignored.
                        ArrayList<String> active = intent.getStringArrayListExtra(ACTIVE_ARRAY_KEY);
                        if (active == null) {
                            active = intent.getStringArrayListExtra(TETHER_ARRAY_KEY);
                        }

                        if (active == null) {
                            AppLog.d(TAG, "NetworkInterfaceMonitor::Tethering ifaces are null");
                            if (tethering) {
                                AppLog.d(TAG, "NetworkInterfaceMonitor::Tethering WiFi tethering is no longer active(null ifaces)");
                                getOnInterfaceDown().call();
                                tethering = false;
                            }
                            return;
                        } else {
                            AppLog.d(TAG, "NetworkInterfaceMonitor::Tethering ifaces are not null");
                        }

                        boolean wifiFound = false;
                        String wifiIface = null;

                        Iterator<String> iter = active.iterator();
                        // Every interface is checked, so if several are Wi-Fi the last one in the
                        // list is used.
                        while (iter.hasNext()) {
                            String tethered = iter.next();
                            AppLog.d(TAG, "NetworkInterfaceMonitor::Tethering iterating iface: " + tethered);
                            if (isWifiInterface(tethered)) {
                                wifiFound = true;
                                wifiIface = tethered;
                                AppLog.d(TAG, "NetworkInterfaceMonitor::Tethering WiFi became active, iface: " + tethered);
                            }
                        }
                        if (!wifiFound && tethering) {
                            AppLog.d(TAG, "NetworkInterfaceMonitor::Tethering WiFi tethering is no longer active.");
                            getOnInterfaceDown().call();
                            tethering = false;
                        } else if (wifiFound && !tethering) {
                            String ipAddress = getInterfaceIpAddress(wifiIface);
                            if (ipAddress != null) {
                                AppLog.d(TAG, "NetworkInterfaceMonitor::Tethering WiFi located iface ip address: " + ipAddress);
                                getOnInterfaceUp().call(ipAddress);
                                tethering = true;
                            } else {
                                AppLog.d(TAG, "NetworkInterfaceMonitor::Tethering WiFi failed to locate iface ip address.");
                            }
                        }
                    }
                }
            };

            this.context = context;
            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // KVSTORE_IFACE_KEY is read as a number and mapped to a LinkType; a store without the
            // key gives LinkUnknown, which startListening rejects.
            linkType = ILink.LinkType.swigToEnum((int)kvStore.getIntAt(KVSTORE_IFACE_KEY, ILink.LinkType.LinkUnknown.swigValue()));
        }

        private boolean isWifiInterface(String iface) {
            if (iface == null) return false;
            // String.matches must match the whole name, so "softap0" and "swlan0" count as Wi-Fi
            // but "wlan1" does not.
            Collection<String> wlanRegexArray = new ArrayList<>(
                    Arrays.asList("wlan0",
                            "softap.*",
                            "swlan0"));
            for (String wlanRegex : wlanRegexArray) {
                if (iface.matches(wlanRegex))
                    return true;
            }
            return false;
        }

        /**
         * Returns the first non-loopback IPv4 address of the interface with that exact name, or
         * null if the interface is absent, has no such address or cannot be listed.
         */
        private String getInterfaceIpAddress(String ifaceName) {
            Enumeration<NetworkInterface> interfaces;
            try {
                interfaces = NetworkInterface.getNetworkInterfaces();
            } catch (SocketException e) {
                AppLog.d(TAG, "getIfaceIpAddress() failed getNetworkInterfaces() exception: " + e.getMessage());
                return null;
            }

            if (interfaces == null) return null;
            while (interfaces.hasMoreElements()) {
                NetworkInterface intf = interfaces.nextElement();
                if (intf.getName() == null)
                    continue;
                if (intf.getName().equals(ifaceName)) {
                    Enumeration<InetAddress> addr = intf.getInetAddresses();
                    while (addr.hasMoreElements()) {
                        InetAddress inetAddress = addr.nextElement();
                        if (!inetAddress.isLoopbackAddress()) {
                            if (inetAddress instanceof Inet4Address) {
                                return inetAddress.getHostAddress();
                            }
                        }
                    }
                    return null;
                }
            }
            return null;
        }

        /**
         * Same rule as getInterfaceIpAddress, but over the network's link properties: the first
         * non-loopback IPv4 address, or null.
         */
        private String getNetworkIpAddress(Network network) {
            List<LinkAddress> linkAddressList = connectivityManager.getLinkProperties(network).getLinkAddresses();
            if (linkAddressList.size() > 0) {
                InetAddress inetAddress = null;
                Iterator<LinkAddress> linkAddressIterator = linkAddressList.iterator();
                while (linkAddressIterator.hasNext()) {
                    InetAddress address = linkAddressIterator.next().getAddress();
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        inetAddress = address;
                        break;
                    }
                }
                if (inetAddress != null) {
                    String ipAddress = inetAddress.getHostAddress();
                    AppLog.d(TAG, "NetworkInterfaceMonitor::getIfaceIpAddress() network: " + network.toString() + " available, ip:" + ipAddress);
                    return ipAddress;
                }
            }
            return null;
        }

        private ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {

            @Override
            public void onAvailable(Network network) {

                // onAvailable reports up only when the network has an IPv4 address; onLost always
                // reports down, whichever Wi-Fi network was lost.
                NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
                LinkProperties linkProperties = connectivityManager.getLinkProperties(network);
                AppLog.d(TAG, "NetworkInterfaceMonitor::ConnectivityManager.NetworkCallback::onAvailable() + " +
                        networkInfo.getTypeName() + " iface name:" + linkProperties.getInterfaceName());
                String ipAddress = getNetworkIpAddress(network);
                if (ipAddress != null) {
                    getOnInterfaceUp().call(ipAddress);
                }
            }

            @Override
            public void onLost(Network network) {
                AppLog.d(TAG, "NetworkInterfaceMonitor::ConnectivityManager.NetworkCallback::onLost()");
                getOnInterfaceDown().call();
            }
        };

        @Override
        public void startListening(ErrorCodeCallback callback) {
            AppLog.d(TAG, "NetworkInterfaceMonitor::startListening");

            // A second call while listening succeeds without registering anything again.
            if (listening) {
                callback.call(new error_code());
                return;
            }

            if (linkType == ILink.LinkType.LinkUnknown) {
                callback.call(
                        NetworkInterfaceMonitorErrors.getErrorCode(
                                NetworkInterfaceMonitorErrors.ErrorCode.IfaceTypeNotSpecified.swigValue()
                        )
                );
                return;
            }

            if (linkType == ILink.LinkType.LinkWiFi) {
                AppLog.d(TAG, "NetworkInterfaceMonitor::startListening for wifi.");
                NetworkRequest.Builder builder = new NetworkRequest.Builder();
                builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
                NetworkRequest networkRequest = builder.build();
                // The callback fires for every network with the Wi-Fi transport, not one chosen
                // interface.
                connectivityManager.registerNetworkCallback(networkRequest, networkCallback);
            } else if (linkType == ILink.LinkType.LinkHotspot) {
                AppLog.d(TAG, "NetworkInterfaceMonitor::startListening for hotspot.");
                context.registerReceiver(tetherReceiver, new IntentFilter(TETHER_STATE_CHANGED_ACTION));
            } else {
                callback.call(
                        NetworkInterfaceMonitorErrors.getErrorCode(
                                NetworkInterfaceMonitorErrors.ErrorCode.IfaceTypeNotSupported.swigValue()
                        )
                );
                return;
            }
            // listening is only set on the success path; both error paths leave it false so a
            // later call can try again.
            callback.call(new error_code());
            listening = true;
        }

        @Override
        public void stopListening(ErrorCodeCallback callback) {
            AppLog.d(TAG, "NetworkInterfaceMonitor::stopListening");
            // Flags are reset before unregistering, so a later hotspot startListening reports the
            // interface as up again.
            listening = false;
            tethering = false;

            if (linkType == ILink.LinkType.LinkHotspot) {
                context.unregisterReceiver(tetherReceiver);
            }
            if (linkType == ILink.LinkType.LinkWiFi) {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            }

            callback.call(new error_code());
        }
    }
}
