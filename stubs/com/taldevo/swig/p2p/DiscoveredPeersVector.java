// Stand-in for the native core's DiscoveredPeersVector binding (std::vector of discovered peers).
package com.taldevo.swig.p2p;

import java.util.ArrayList;
import java.util.List;

public class DiscoveredPeersVector {
	private final List<IWifiDirectClient.DiscoveredPeer> items = new ArrayList<>();

	public void add(IWifiDirectClient.DiscoveredPeer peer) {
		items.add(peer);
	}

	public IWifiDirectClient.DiscoveredPeer get(int index) {
		return items.get(index);
	}

	public int size() {
		return items.size();
	}
}
