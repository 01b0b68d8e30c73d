// Stand-in for the native core's StringWithErrorCallback binding: a callback the core and the app pass to each other.
package com.taldevo.swig.common;

public abstract class StringWithErrorCallback {
	public abstract void call(String value, error_code ec);
}
