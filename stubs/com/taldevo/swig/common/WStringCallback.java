// Stand-in for the native core's WStringCallback binding: a callback the core and the app pass to each other.
package com.taldevo.swig.common;

public abstract class WStringCallback {
	public abstract void call(String value);
}
