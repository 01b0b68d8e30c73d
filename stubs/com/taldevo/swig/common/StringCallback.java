// Stand-in for the native core's StringCallback binding: a callback the core and the app pass to each other.
package com.taldevo.swig.common;

public abstract class StringCallback {
	public abstract void call(String value);
}
