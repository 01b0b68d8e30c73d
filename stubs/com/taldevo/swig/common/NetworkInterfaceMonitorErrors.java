// Stand-in for the native core's NetworkInterfaceMonitorErrors binding: the NetworkInterfaceMonitor error category and its codes.
package com.taldevo.swig.common;

public class NetworkInterfaceMonitorErrors {
	public enum ErrorCode {
		IfaceTypeNotSpecified, IfaceTypeNotSupported;

		public int swigValue() {
			return ordinal() + 1;
		}
	}

	private static final ErrorCategory CATEGORY = new ErrorCategory("NetworkInterfaceMonitor", ErrorCode.values());

	public static error_code getErrorCode(int value) {
		return CATEGORY.error_code(value);
	}
}
