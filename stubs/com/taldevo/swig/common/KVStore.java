// Stand-in for the native core's KVStore binding: the configuration map the core hands to factories.
package com.taldevo.swig.common;

import java.util.HashMap;
import java.util.Map;

public class KVStore {
	private final Map<String, Long> ints = new HashMap<>();

	public void putInt(String key, long value) {
		ints.put(key, value);
	}

	public long getIntAt(String key, long defaultValue) {
		Long value = ints.get(key);
		return value != null ? value : defaultValue;
	}
}
