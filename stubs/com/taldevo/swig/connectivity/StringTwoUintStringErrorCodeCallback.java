// Stand-in for the native core's StringTwoUintStringErrorCodeCallback binding: a callback the core and the app pass to each other.
package com.taldevo.swig.connectivity;

import com.taldevo.swig.common.error_code;

public abstract class StringTwoUintStringErrorCodeCallback {
	public abstract void call(String ssid, long channel, long channelWidth, String bssid, error_code ec);
}
