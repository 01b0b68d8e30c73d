// Stand-in for the native core's StringCallbackEvent binding: a callback the core and the app pass to each other.
package com.taldevo.swig.common;

public abstract class StringCallbackEvent {
	public abstract void call(StringCallback value);
}
