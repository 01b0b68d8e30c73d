// Stand-in for the native core's IAndroidPhonebookRmiService director: the phonebook the PC queries
// through the director methods; changes go to the PC through the events' signal.
package com.taldevo.swig.services;

import com.taldevo.swig.common.Signal;
import com.taldevo.swig.common.StringWithErrorCallback;
import com.taldevo.swig.utils.ContactCallback;
import com.taldevo.swig.utils.ContactChangeCallback;
import com.taldevo.swig.utils.ContactVectorCallback;

public abstract class IAndroidPhonebookRmiService {
	public static class Events {
		private final Signal<ContactChangeCallback> onContactChanged = new Signal<>();

		public Signal<ContactChangeCallback> getOnContactChanged() {
			return onContactChanged;
		}
	}

	private final Events events = new Events();

	public abstract void getHeaders(ContactVectorCallback callback);

	public abstract void getContactByNumber(String number, ContactCallback callback);

	public abstract void getContactByHandle(String handle, ContactCallback callback);

	public abstract void getOwnNumber(StringWithErrorCallback callback);

	public Events getEvents() {
		return events;
	}
}
