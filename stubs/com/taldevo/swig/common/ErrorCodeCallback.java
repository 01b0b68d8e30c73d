// Stand-in for the native core's ErrorCodeCallback binding: a callback the core and the app pass to each other.
package com.taldevo.swig.common;

public abstract class ErrorCodeCallback {
	public abstract void call(error_code errorCode);
}
