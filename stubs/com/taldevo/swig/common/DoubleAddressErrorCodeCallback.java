// Stand-in for the native core's DoubleAddressErrorCodeCallback binding: a callback the core and the app pass to each other.
package com.taldevo.swig.common;

public abstract class DoubleAddressErrorCodeCallback {
	public abstract void call(String localAddress, String remoteAddress, error_code ec);
}
