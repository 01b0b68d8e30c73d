// Stand-in for the native core's ContactChangeCallback binding: a callback the core and the app pass to each other.
package com.taldevo.swig.utils;

public abstract class ContactChangeCallback {
	public abstract void call(ContactEntry entry, ContactChange change);
}
