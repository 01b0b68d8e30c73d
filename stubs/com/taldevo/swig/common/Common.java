// Stand-in for the native core's Common binding: the global error category.
package com.taldevo.swig.common;

public class Common {
	private static final ErrorCategory GLOBAL = new ErrorCategory("Global");

	public static ErrorCategory getGlobalCategory() {
		return GLOBAL;
	}
}
