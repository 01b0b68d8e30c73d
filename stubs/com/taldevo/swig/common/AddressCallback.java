// Stand-in for the native core's AddressCallback binding: a callback the core and the app pass to each other.
package com.taldevo.swig.common;

public abstract class AddressCallback {
	public abstract void call(String peerAddress);
}
