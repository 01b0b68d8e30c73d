// Stand-in for the native core's DiscoveredPeersErrorCodeCallback binding: a callback the core and the app pass to each other.
package com.taldevo.swig.p2p;

import com.taldevo.swig.common.error_code;

public abstract class DiscoveredPeersErrorCodeCallback {
	public abstract void call(DiscoveredPeersVector peers, error_code ec);
}
