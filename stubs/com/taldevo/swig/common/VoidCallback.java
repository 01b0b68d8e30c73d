// Stand-in for the native core's VoidCallback binding: a callback the core and the app pass to each other.
package com.taldevo.swig.common;

public abstract class VoidCallback {
	public abstract void call();
}
