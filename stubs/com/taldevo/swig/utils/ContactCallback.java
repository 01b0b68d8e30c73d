// Stand-in for the native core's ContactCallback binding: a callback the core and the app pass to each other.
package com.taldevo.swig.utils;

import com.taldevo.swig.common.error_code;

public abstract class ContactCallback {
	public abstract void call(Contact contact, error_code ec);
}
