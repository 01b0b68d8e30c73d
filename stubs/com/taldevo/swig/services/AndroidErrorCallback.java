// Stand-in for the native core's AndroidErrorCallback binding: a callback the core and the app pass to each other.
package com.taldevo.swig.services;

import com.taldevo.swig.common.ErrorCodeCallback;

public abstract class AndroidErrorCallback {
	public abstract void call(ErrorCodeCallback errorCode);
}
