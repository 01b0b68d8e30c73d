// Stand-in for the native core's IntCallbackFunction binding: a callback the core and the app pass to each other.
package com.taldevo.swig.common;

public abstract class IntCallbackFunction {
	public abstract void call(int timeout, ErrorCodeCallback errorCode);
}
