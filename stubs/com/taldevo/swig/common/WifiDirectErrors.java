// Stand-in for the native core's WifiDirectErrors binding: the WifiDirect error category and its codes.
package com.taldevo.swig.common;

public class WifiDirectErrors {
	public enum ErrorCode {
		DiscoverySuccessfulNotAllowedToReadMac, DhcpFailure, PeerDisconnected, ConnectedWithPairing, InvalidState, DiscoveryFailure, ConnectionFailureInternalError, ConnectionFailure, ConnectionAborted;

		public int swigValue() {
			return ordinal() + 1;
		}
	}

	private static final ErrorCategory CATEGORY = new ErrorCategory("WifiDirect", ErrorCode.values());

	public static error_code getErrorCode(int value) {
		return CATEGORY.error_code(value);
	}
}
