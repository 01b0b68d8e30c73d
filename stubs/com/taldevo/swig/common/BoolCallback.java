// Stand-in for the native core's BoolCallback binding: a callback the core and the app pass to each other.
package com.taldevo.swig.common;

public abstract class BoolCallback {
	public abstract void call(boolean onStatus);
}
