// Stand-in for the native core's PhonebookErrors binding: the Phonebook error category and its codes.
package com.taldevo.swig.common;

public class PhonebookErrors {
	public enum ErrorCode {
		ContactDoesntExist;

		public int swigValue() {
			return ordinal() + 1;
		}
	}

	private static final ErrorCategory CATEGORY = new ErrorCategory("Phonebook", ErrorCode.values());

	public static error_code getErrorCode(int value) {
		return CATEGORY.error_code(value);
	}
}
