// Stand-in for the native core's callback type of a PC request about a key that is answered
// with a string (null for none) through the StringCallback.
package com.taldevo.swig.services;

import com.taldevo.swig.common.StringCallback;

public abstract class StringStringCallbackEvent {
	public abstract void call(String key, StringCallback result);
}
