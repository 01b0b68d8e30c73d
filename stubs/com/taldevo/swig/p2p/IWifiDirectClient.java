// Stand-in for the native core's IWifiDirectClient director: the app's Wi-Fi Direct client, which
// reports to the core through its signals.
package com.taldevo.swig.p2p;

import com.taldevo.swig.common.BoolCallback;
import com.taldevo.swig.common.DoubleAddressErrorCodeCallback;
import com.taldevo.swig.common.ErrorCodeCallback;
import com.taldevo.swig.common.Signal;
import com.taldevo.swig.common.VoidCallback;

public abstract class IWifiDirectClient {
	public static class DiscoveredPeer {
		private String id, address, name;

		public void setId(String id) { this.id = id; }
		public void setAddress(String address) { this.address = address; }
		public void setName(String name) { this.name = name; }
		public String getId() { return id; }
		public String getAddress() { return address; }
		public String getName() { return name; }
	}

	private final Signal<BoolCallback> onP2pEnabled = new Signal<>();
	private final Signal<DiscoveredPeersErrorCodeCallback> onWifiDirectDiscoveryUpdate = new Signal<>();
	private final Signal<VoidCallback> onWifiDirectDisconnected = new Signal<>();

	public abstract boolean isEnabled();

	public abstract void startDiscovery(ErrorCodeCallback callback);

	public abstract void stopDiscovery(ErrorCodeCallback callback);

	public abstract void connect(String deviceAddress, DoubleAddressErrorCodeCallback callback);

	public abstract void disconnect(ErrorCodeCallback callback);

	public abstract void deletePersistentGroup(String deviceName, ErrorCodeCallback callback);

	public Signal<BoolCallback> getOnP2pEnabled() { return onP2pEnabled; }
	public Signal<DiscoveredPeersErrorCodeCallback> getOnWifiDirectDiscoveryUpdate() { return onWifiDirectDiscoveryUpdate; }
	public Signal<VoidCallback> getOnWifiDirectDisconnected() { return onWifiDirectDisconnected; }
}
