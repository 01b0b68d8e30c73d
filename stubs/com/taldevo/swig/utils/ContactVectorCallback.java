// Stand-in for the native core's ContactVectorCallback binding: a callback the core and the app pass to each other.
package com.taldevo.swig.utils;

import com.taldevo.swig.common.error_code;

public abstract class ContactVectorCallback {
	public abstract void call(ContactVector contacts, error_code ec);
}
