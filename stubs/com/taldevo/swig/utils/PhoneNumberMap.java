// Stand-in for the native core's PhoneNumberMap binding (std::map of number to label).
package com.taldevo.swig.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PhoneNumberMap {
	private final Map<String, String> map = new LinkedHashMap<>();

	public void set(String number, String label) {
		map.put(number, label);
	}

	public String get(String number) {
		return map.get(number);
	}

	public List<String> keys() {
		return new ArrayList<>(map.keySet());
	}
}
