// Stand-in for the native core's BoolRequestCallback binding: a callback the core and the app pass to each other.
package com.taldevo.swig.common;

public abstract class BoolRequestCallback {
	public abstract boolean call();
}
