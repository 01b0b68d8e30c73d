// Stand-in for the native core's error_code binding: a value within an error category; 0 is no error.
package com.taldevo.swig.common;

public class error_code {
	private final int value;
	private final ErrorCategory category;

	public error_code() {
		this(0, Common.getGlobalCategory());
	}

	public error_code(int value, ErrorCategory category) {
		this.value = value;
		this.category = category;
	}

	public int value() {
		return value;
	}

	public ErrorCategory category() {
		return category;
	}

	public String message() {
		return category.message(value);
	}

	@Override
	public String toString() {
		return message();
	}
}
