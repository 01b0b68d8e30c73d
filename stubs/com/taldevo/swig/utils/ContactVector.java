// Stand-in for the native core's ContactVector binding (std::vector of contact headers).
package com.taldevo.swig.utils;

import java.util.ArrayList;
import java.util.List;

public class ContactVector {
	private final List<ContactEntry> items = new ArrayList<>();

	public void add(ContactEntry entry) {
		items.add(entry);
	}

	public ContactEntry get(int index) {
		return items.get(index);
	}

	public int size() {
		return items.size();
	}
}
