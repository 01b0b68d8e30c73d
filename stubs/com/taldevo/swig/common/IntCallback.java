// Stand-in for the native core's IntCallback binding: a callback the core and the app pass to each other.
package com.taldevo.swig.common;

public abstract class IntCallback {
	public abstract void call(int value);
}
