// Stand-in for the native core's error categories: messages are built from the category's name
// and the name of the error code constant whose swigValue (ordinal + 1) matches.
package com.taldevo.swig.common;

public class ErrorCategory {
	private final String name;
	private final Enum<?>[] codes;

	public ErrorCategory(String name, Enum<?>... codes) {
		this.name = name;
		this.codes = codes;
	}

	public String name() {
		return name;
	}

	public error_code error_code(int value) {
		return new error_code(value, this);
	}

	public String message(int value) {
		if (value == 0) return "Success";
		if (value > 0 && value <= codes.length) return name + ": " + codes[value - 1].name();
		return name + ": error " + value;
	}
}
