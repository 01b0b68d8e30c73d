// Stand-in for the native core's UintCallback binding: a callback the core and the app pass to each other.
package com.taldevo.swig.common;

public abstract class UintCallback {
	public abstract void call(long event);
}
