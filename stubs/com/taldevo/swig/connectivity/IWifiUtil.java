// Stand-in for the native core's IWifiUtil director: the app reports the Wi-Fi network through its signal.
package com.taldevo.swig.connectivity;

import com.taldevo.swig.common.ErrorCodeCallback;
import com.taldevo.swig.common.Signal;
import com.taldevo.swig.common.StringTwoUintErrorCodeCallback;

public abstract class IWifiUtil {
	private final Signal<StringTwoUintStringErrorCodeCallback> onWifiNetworkChanged = new Signal<>();

	public abstract void start(ErrorCodeCallback callback);

	public abstract void stop(ErrorCodeCallback callback);

	public abstract void refresh();

	public abstract void addScanPendingBssid(String bssid, StringTwoUintErrorCodeCallback callback);

	public abstract void scanForBSSIDs();

	public Signal<StringTwoUintStringErrorCodeCallback> getOnWifiNetworkChanged() {
		return onWifiNetworkChanged;
	}
}
