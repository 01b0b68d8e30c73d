/*
 * Robolectric tests for the link layer that runs while the PC app is connected: the
 * LinkServerManager and its link servers, the SOCKS proxy tied to Wi-Fi Direct links, and the
 * factories behind the Wi-Fi Direct client, Wi-Fi util and interface monitor. Each test starts
 * from a connected PcHost. Callbacks push tagged strings into the events queue, and next() waits
 * on it so asynchronous answers are checked in order. The nested P2pHost shadow stands in for
 * WifiP2pManager: it logs each call and answers on the channel's looper. Its static knobs for a
 * one-shot failure and the persistent group count are reset before every test, since statics
 * outlive a test.
 */
package com.taldevo.bluephone;

import static android.net.wifi.p2p.WifiP2pManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.*;
import android.net.ConnectivityManager.NetworkCallback;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.*;
import android.net.wifi.p2p.*;
import android.os.Handler;
import android.os.Looper;

import com.taldevo.locator.ServiceLocator;
import com.taldevo.swig.common.*;
import com.taldevo.swig.connectivity.*;
import com.taldevo.swig.connectivity.ILink.LinkType;
import com.taldevo.swig.p2p.*;
import com.taldevo.utils.net.WindSocks;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.*;
import java.util.concurrent.*;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LinkServiceTest.P2pHost.class)
public class LinkServiceTest {
    private static final String PEER = "aa:bb:cc:dd:ee:01";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every callback writes "tag details" here; tests compare entries in arrival order.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private PcHost host;

    @Before
    public void startApp() {
        // P2pHost state is static, so it must be cleared before a new host is connected.
        P2pHost.calls.clear();
        P2pHost.groups = 0;
        host = PcHost.connected(app);
    }

    @Test
    public void linkServiceStartsWithTheAppAndStopsWithIt() {
        LinkServerManager manager = manager();
        assertTrue(manager.isEstablished());
        // The link servers must appear in exactly this order, and each must share the host's RMI
        // server.
        Class<?>[] order = {WifiDirectLinkServer.class, WiFiToWiFiLinkServer.class, EthernetToWiFiLinkServer.class, WiFiToHotspotLinkServer.class};
        assertEquals(order.length, manager.getLinks().size());
        for (int i = 0; i < order.length; i++) {
            assertSame(order[i], manager.getLinks().get(i).getClass());
            assertSame(host.rmi(), manager.getLinks().get(i).getRmiServer());
        }

        // Disconnecting the RMI server tears the link layer down: the manager leaves the locator,
        // the factories are cleared and the P2P group is removed.
        host.rmi().disconnect();
        PcHost.idle();
        assertNull(manager());
        assertFalse(manager.isEstablished());
        assertNull(SwigFactory.getFactory_WifiDirectClient());
        assertNull(SwigFactory.getFactory_NetworkInterfaceMonitor());
        assertTrue(P2pHost.calls.contains("removeGroup"));
    }

    @Test
    public void socksRunsWhileAWifiDirectLinkIsUp() throws Exception {
        LinkServerManager manager = manager();
        // The proxy is reached through a private field of WifiDirectSocksManager.
        WindSocks socks = ReflectionHelpers.getField(ServiceLocator.getInstance().get(WifiDirectSocksManager.class), "socks");
        // A plain Wi-Fi link leaves SOCKS off. Only a Wi-Fi Direct link starts it, pointed at the
        // first address given to onLinkUp.
        manager.setLinkType(LinkType.LinkWiFi);
        linkUp(manager);
        assertFalse(socks.isRunning());
        manager.setLinkType(LinkType.LinkWiFiDirect);
        linkUp(manager);
        assertTrue(socks.isRunning());
        assertEquals("192.168.49.1", socks.getTargetAddress());
        // Both link-down and an RMI disconnect must stop the proxy.
        manager.getOnLinkDown().call();
        PcHost.idle();
        assertFalse(socks.isRunning());
        linkUp(manager);
        host.rmi().disconnect();
        PcHost.idle();
        assertFalse(socks.isRunning());
    }

    @Test
    public void wifiDirectDiscoveryFollowsTheP2pState() throws Exception {
        IWifiDirectClient client = SwigFactory.getFactory_WifiDirectClient().create(new KVStore());
        client.getOnP2pEnabled().connect(new BoolCallback() { @Override public void call(boolean on) { events.add("enabled " + on); } });
        client.getOnWifiDirectDiscoveryUpdate().connect(new DiscoveredPeersErrorCodeCallback() {
            @Override public void call(DiscoveredPeersVector peers, error_code e) {
                events.add((peers.size() > 0 ? peers.get(0).getAddress() + " " + peers.get(0).getName() : "none") + " " + e.message());
            }
        });
        // Before any P2P state broadcast, discovery is refused with InvalidState; the enabled
        // broadcast makes it succeed.
        client.startDiscovery(ec("discover"));
        assertEquals("discover WifiDirect: InvalidState", next());
        send(new Intent(WIFI_P2P_STATE_CHANGED_ACTION).putExtra(EXTRA_WIFI_STATE, WIFI_P2P_STATE_ENABLED));
        assertEquals("enabled true", next());
        client.startDiscovery(ec("discover"));
        assertEquals("discover Success", next());

        WifiP2pDevice pc = new WifiP2pDevice();
        pc.deviceAddress = PEER;
        pc.deviceName = "Office PC";
        WifiP2pDeviceList peers = new WifiP2pDeviceList();
        peers.update(pc);
        send(new Intent(WIFI_P2P_PEERS_CHANGED_ACTION).putExtra(EXTRA_P2P_DEVICE_LIST, peers));
        // A peer is reported with its address and name and this discovery status code.
        assertEquals(PEER + " Office PC WifiDirect: DiscoverySuccessfulNotAllowedToReadMac", next());
        send(new Intent(WIFI_P2P_DISCOVERY_CHANGED_ACTION).putExtra(EXTRA_DISCOVERY_STATE, WIFI_P2P_DISCOVERY_STOPPED));
        // Discovery stopping is reported as an empty list with a generic -1 error.
        assertEquals("none Global: error -1", next());
    }

    @Test
    public void wifiDirectConnectReportsPairingAbortFailureAndDrop() throws Exception {
        IWifiDirectClient client = SwigFactory.getFactory_WifiDirectClient().create(new KVStore());
        client.getOnWifiDirectDisconnected().connect(new VoidCallback() { @Override public void call() { events.add("dropped"); } });
        // The persistent group count is 1 at connect and 2 when the group forms, and that case is
        // expected to report ConnectedWithPairing. With the count unchanged, the later connect
        // reports plain Success.
        P2pHost.groups = 1;
        connect(client);
        // A second connect while one is pending fails at once with empty addresses.
        client.connect(PEER, addresses("again"));
        assertEquals("again 0.0.0.0 0.0.0.0 WifiDirect: InvalidState", next());
        P2pHost.groups = 2;
        group(true);
        assertEquals("connect 127.0.0.1 192.168.49.1 WifiDirect: ConnectedWithPairing", next());
        client.disconnect(ec("disconnect"));
        assertEquals("disconnect Success", next());
        // The queue was emptied by connect(), so it holds only the calls made by disconnect, in
        // order.
        assertEquals("[cancelConnect, removeGroup]", P2pHost.calls.toString());

        connect(client);
        group(true);
        assertEquals("connect 127.0.0.1 192.168.49.1 Success", next());
        // Losing an established group fires the disconnected callback.
        group(false);
        assertEquals("dropped", next());

        connect(client);
        // Disconnecting before the group forms aborts the pending connect, whose callback fires
        // before disconnect's own.
        client.disconnect(ec("disconnect"));
        assertEquals("connect 0.0.0.0 0.0.0.0 WifiDirect: ConnectionAborted", next());
        assertEquals("disconnect Success", next());

        // The one-shot failure makes the framework reject the next call, which the client maps to
        // ConnectionFailureInternalError.
        P2pHost.nextFailure = ERROR;
        client.connect(PEER, addresses("connect"));
        assertEquals("connect 0.0.0.0 0.0.0.0 WifiDirect: ConnectionFailureInternalError", next());
    }

    @Test
    public void wifiUtilReportsNetworkChangesAndScannedBssids() throws Exception {
        IWifiUtil util = SwigFactory.getFactory_WifiUtil().create(new KVStore());
        util.getOnWifiNetworkChanged().connect(new StringTwoUintStringErrorCodeCallback() {
            @Override public void call(String ssid, long ch, long width, String bssid, error_code e) { events.add(ssid + " " + ch + " " + width + " " + bssid); }
        });
        util.start(ec("start"));
        assertEquals("start Success", next());
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setBSSID("AA:BB:CC:DD:EE:FF");
        // Frequency 2437 MHz maps to channel 6, since (2437 - 2407) / 5 = 6. Connection info
        // carries no width, so -1 is reported.
        shadowOf(info).setFrequency(2437);
        shadowOf(wifi).setConnectionInfo(info);
        String home = info.getSSID() + " 6 -1 AA:BB:CC:DD:EE:FF";
        wifiState(true);
        assertEquals(home, events.poll());
        // A repeated identical state broadcast must not report the network again.
        wifiState(true);
        assertNull(events.poll());

        shadowOf(wifi).setScanResults(Arrays.asList(scan("Home", "aa:bb:cc:dd:ee:ff", 2437, ScanResult.CHANNEL_WIDTH_80MHZ),
                scan("Other", "11:22:33:44:55:66", 5180, ScanResult.CHANNEL_WIDTH_40MHZ)));
        util.addScanPendingBssid("11:22:33:44:55:66", new StringTwoUintErrorCodeCallback() {
            @Override public void call(String ssid, long ch, long width, error_code e) { events.add("scanned " + ssid + " " + ch + " " + width); }
        });
        util.scanForBSSIDs();
        send(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // Without coarse location permission, scan results are ignored.
        assertNull(events.poll());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        send(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // Once permission is granted, the connected network is reported again from its scan entry
        // with its width in MHz. The pending BSSID also gets its answer, on channel 36 since (5180
        // - 5000) / 5 = 36.
        assertEquals("Home 6 80 aa:bb:cc:dd:ee:ff", events.poll());
        assertEquals("scanned Other 36 40", events.poll());
        // A third scan yields nothing: the pending BSSID was answered once and the network is
        // unchanged.
        send(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        assertNull(events.poll());
        wifiState(false);
        // Losing Wi-Fi is reported as an empty SSID and BSSID with -1 channel and width.
        assertEquals(" -1 -1 ", events.poll());
    }

    @Test
    public void interfaceMonitorReportsTheWifiInterface() throws Exception {
        // With no interface key the monitor reports the type as not specified. Wi-Fi Direct is
        // refused as unsupported.
        monitor(LinkType.LinkUnknown).startListening(ec("unknown"));
        assertEquals("unknown NetworkInterfaceMonitor: IfaceTypeNotSpecified", next());
        monitor(LinkType.LinkWiFiDirect).startListening(ec("direct"));
        assertEquals("direct NetworkInterfaceMonitor: IfaceTypeNotSupported", next());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The callback set is snapshotted so the one the monitor registers can be isolated by
        // difference.
        Set<NetworkCallback> before = new HashSet<>(shadowOf(cm).getNetworkCallbacks());
        INetworkInterfaceMonitor wifi = monitor(LinkType.LinkWiFi);
        wifi.getOnInterfaceUp().connect(new StringCallback() { @Override public void call(String ip) { events.add("up " + ip); } });
        wifi.getOnInterfaceDown().connect(new VoidCallback() { @Override public void call() { events.add("down"); } });
        wifi.startListening(ec("wifi"));
        assertEquals("wifi Success", next());
        Network network = ShadowNetwork.newInstance(7);
        shadowOf(cm).addNetwork(network, networkInfo(true));
        LinkProperties properties = new LinkProperties();
        for (String a : new String[]{"127.0.0.1/8", "fe80::1/64", "192.168.1.20/24"}) properties.addLinkAddress(new LinkAddress(a));
        shadowOf(cm).setLinkProperties(network, properties);
        Set<NetworkCallback> added = new HashSet<>(shadowOf(cm).getNetworkCallbacks());
        added.removeAll(before);
        assertEquals(1, added.size());
        added.iterator().next().onAvailable(network);
        added.iterator().next().onLost(network);
        assertEquals("up 192.168.1.20", next());
        assertEquals("down", next());
        wifi.stopListening(ec("stop"));
        assertEquals("stop Success", next());
        // stopListening must unregister the callback, restoring the original set.
        assertEquals(before, shadowOf(cm).getNetworkCallbacks());
    }

    private static LinkServerManager manager() {
        return ServiceLocator.getInstance().get(LinkService.class).getLinkServerManager();
    }

    private INetworkInterfaceMonitor monitor(LinkType type) {
        KVStore kv = new KVStore();
        // LinkUnknown leaves the key out entirely, which drives the not-specified path.
        if (type != LinkType.LinkUnknown) kv.putInt(INetworkInterfaceMonitor.KVSTORE_IFACE_KEY, type.swigValue());
        return SwigFactory.getFactory_NetworkInterfaceMonitor().create(kv);
    }

    private void linkUp(LinkServerManager manager) throws Exception {
        // Simulates a link coming up with the given addresses. Exactly one answer is required.
        manager.getOnLinkUp().call("192.168.49.1", "192.168.49.2", ec("up"));
        PcHost.idle();
        assertEquals("up Success", next());
        assertNull("answered once", events.poll());
    }

    private void connect(IWifiDirectClient client) throws Exception {
        P2pHost.calls.clear();
        client.connect(PEER, addresses("connect"));
        // Waits up to 5 seconds for the framework connect call, then leaves the call log empty for
        // later checks.
        assertEquals("connect " + PEER, P2pHost.calls.poll(5, TimeUnit.SECONDS));
    }

    // The group the PC forms or leaves, on the loopback interface that every host has.
    private void group(boolean up) throws Exception {
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = up;
        // The owner address becomes the reported remote address. The loopback interface supplies
        // the local 127.0.0.1.
        info.groupOwnerAddress = InetAddress.getByName("192.168.49.1");
        WifiP2pGroup group = new WifiP2pGroup();
        group.setInterface(NetworkInterface.getByInetAddress(InetAddress.getByName("127.0.0.1")).getName());
        send(new Intent(WIFI_P2P_CONNECTION_CHANGED_ACTION).putExtra(EXTRA_WIFI_P2P_INFO, info)
                .putExtra(EXTRA_WIFI_P2P_GROUP, group).putExtra(EXTRA_NETWORK_INFO, networkInfo(up)));
    }

    private static NetworkInfo networkInfo(boolean up) {
        // One builder serves both the P2P broadcasts and the Wi-Fi state broadcasts.
        return ShadowNetworkInfo.newInstance(up ? DetailedState.CONNECTED : DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI,
                0, true, up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    private void wifiState(boolean up) {
        send(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, networkInfo(up)));
    }

    private static ScanResult scan(String ssid, String bssid, int frequency, int width) {
        ScanResult result = ShadowScanResult.newInstance(ssid, bssid, "", -40, frequency);
        result.channelWidth = width;
        return result;
    }

    private void send(Intent intent) {
        // Idling after the broadcast lets receivers and posted answers run before the caller
        // asserts.
        app.sendBroadcast(intent);
        PcHost.idle();
    }

    private String next() throws InterruptedException {
        // Returns null after 5 seconds, so a missing event fails the assertion instead of hanging.
        return events.poll(5, TimeUnit.SECONDS);
    }

    private ErrorCodeCallback ec(String tag) {
        return new ErrorCodeCallback() { @Override public void call(error_code e) { events.add(tag + " " + e.message()); } };
    }

    private DoubleAddressErrorCodeCallback addresses(String tag) {
        return new DoubleAddressErrorCodeCallback() {
            @Override public void call(String local, String remote, error_code e) { events.add(tag + " " + local + " " + remote + " " + e.message()); }
        };
    }

    /** Plays the host's Wi-Fi P2P framework, which Robolectric lacks: records calls, answers on the channel's looper. */
    @Implements(WifiP2pManager.class)
    public static class P2pHost {
        static final BlockingQueue<String> calls = new LinkedBlockingQueue<>();
        static volatile Integer nextFailure; // null answers success
        static volatile int groups; // persistent groups reported
        /**
         * Set by initialize, so a channel must be initialized before any answer is posted.
         */
        private static Handler handler;

        @Implementation protected Channel initialize(Context context, Looper looper, ChannelListener listener) {
            handler = new Handler(looper);
            // Built reflectively; the shadow never reads it.
            return ReflectionHelpers.newInstance(Channel.class);
        }

        @Implementation protected void discoverPeers(Channel c, ActionListener l) { answer("discoverPeers", l); }
        @Implementation protected void connect(Channel c, WifiP2pConfig config, ActionListener l) { answer("connect " + config.deviceAddress, l); }
        @Implementation protected void cancelConnect(Channel c, ActionListener l) { answer("cancelConnect", l); }
        @Implementation protected void removeGroup(Channel c, ActionListener l) { answer("removeGroup", l); }

        /**
         * Reports groups entries with network ids 0 to groups - 1, answered on the channel's
         * looper.
         */
        @Implementation protected void requestPersistentGroupInfo(Channel c, PersistentGroupInfoListener l) {
            WifiP2pGroupList list = new WifiP2pGroupList();
            for (int i = 0; i < groups; i++) {
                WifiP2pGroup group = new WifiP2pGroup();
                group.setNetworkId(i);
                list.add(group);
            }
            handler.post(() -> l.onPersistentGroupInfoAvailable(list));
        }

        private static void answer(String call, ActionListener l) {
            // The call is logged at once on the calling thread, but the listener hears back only
            // when the looper runs.
            calls.add(call);
            // The failure is read and cleared together so it applies to exactly one call. The
            // local keeps the posted answer tied to this call.
            Integer failure = nextFailure;
            nextFailure = null;
            if (l != null) handler.post(() -> { if (failure == null) l.onSuccess(); else l.onFailure(failure); });
        }
    }
}
