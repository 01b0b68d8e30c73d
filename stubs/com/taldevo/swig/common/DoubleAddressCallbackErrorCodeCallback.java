// Stand-in for the native core's DoubleAddressCallbackErrorCodeCallback binding: a callback the core and the app pass to each other.
package com.taldevo.swig.common;

public abstract class DoubleAddressCallbackErrorCodeCallback {
	public abstract void call(String targetAddress, String selfAddress, ErrorCodeCallback callback);
}
