// Stand-in for the native core's StringTwoUintErrorCodeCallback binding: a callback the core and the app pass to each other.
package com.taldevo.swig.common;

public abstract class StringTwoUintErrorCodeCallback {
	public abstract void call(String ssid, long channel, long channelWidth, error_code ec);
}
