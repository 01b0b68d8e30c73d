// Stand-in for the native core's SourceServerErrors binding: the SourceServer error category and its codes.
package com.taldevo.swig.common;

public class SourceServerErrors {
	public enum ErrorCode {
		FailedDisconnectingHid, FailedHidDisconnectionTimeout, AudioScoUnsupported, AudioScoOn, AudioScoOff;

		public int swigValue() {
			return ordinal() + 1;
		}
	}

	private static final ErrorCategory CATEGORY = new ErrorCategory("SourceServer", ErrorCode.values());

	public static error_code getErrorCode(int value) {
		return CATEGORY.error_code(value);
	}
}
