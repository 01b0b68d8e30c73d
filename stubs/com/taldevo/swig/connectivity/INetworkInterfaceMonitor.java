// Stand-in for the native core's INetworkInterfaceMonitor director: the app reports the link
// interface going up or down through its signals.
package com.taldevo.swig.connectivity;

import com.taldevo.swig.common.ErrorCodeCallback;
import com.taldevo.swig.common.Signal;
import com.taldevo.swig.common.StringCallback;
import com.taldevo.swig.common.VoidCallback;

public abstract class INetworkInterfaceMonitor {
	public static final String KVSTORE_IFACE_KEY = "iface_type";

	private final Signal<StringCallback> onInterfaceUp = new Signal<>();
	private final Signal<VoidCallback> onInterfaceDown = new Signal<>();

	public abstract void startListening(ErrorCodeCallback callback);

	public abstract void stopListening(ErrorCodeCallback callback);

	public Signal<StringCallback> getOnInterfaceUp() {
		return onInterfaceUp;
	}

	public Signal<VoidCallback> getOnInterfaceDown() {
		return onInterfaceDown;
	}

	/**
	 * Empty here; SWIG's generated version passes ownership of the native object to C++.
	 */
	public void swigReleaseOwnership() {
	}
}
