// Stand-in for the native core's ByteVector binding (std::vector<uint8_t>).
package com.taldevo.swig.common;

import java.util.ArrayList;
import java.util.List;

public class ByteVector {
	private final List<Short> items = new ArrayList<>();

	public void add(short value) {
		items.add(value);
	}

	public int size() {
		return items.size();
	}
}
