// Stand-in for the native core's IntCallbackEvent binding: a callback the core and the app pass to each other.
package com.taldevo.swig.common;

public abstract class IntCallbackEvent {
	public abstract void call(IntCallback callback);
}
