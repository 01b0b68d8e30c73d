// Stand-in for the native core's callback type of a PC request about a key that is answered
// with an int through the IntCallback.
package com.taldevo.swig.services;

import com.taldevo.swig.common.IntCallback;

public abstract class StringIntCallbackEvent {
	public abstract void call(String key, IntCallback result);
}
