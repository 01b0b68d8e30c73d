// Stand-in for the native core's ISourceService binding: the enums of the screen source service.
package com.taldevo.swig.connectivity;

public abstract class ISourceService {
	public enum HidConnectionState {
		HID_CONNECTING, HID_CONNECTED, HID_DISCONNECTING, HID_DISCONNECTED;

		public int swigValue() {
			return ordinal();
		}
	}

	public enum SinkEvent {
		SOFTWARE_KEY_HOME, SOFTWARE_KEY_BACK, SOFTWARE_KEY_POWER, SOFTWARE_KEY_LOCK_LANDSCAPE,
		SOFTWARE_KEY_LOCK_PORTRAIT, SOFTWARE_KEY_UNLOCK_ROTATION, DISMISS_KEYGUARD;

		public int swigValue() {
			return ordinal() + 1;
		}

		/**
		 * Unknown values throw ArrayIndexOutOfBoundsException here, unlike SWIG's generated
		 * lookup, which throws IllegalArgumentException.
		 */
		public static SinkEvent swigToEnum(int value) {
			return values()[value - 1];
		}
	}

	public enum Properties {
		PROP_NONE, PROP_HAS_SOFTWARE_KEYS
	}

	public enum DeviceLockState {
		STATE_UNKNOWN, STATE_UNLOCKED, STATE_LOCKED, STATE_SECURED
	}

	public enum ScoConnectionState {
		SCO_DISCONNECTED, SCO_CONNECTING, SCO_CONNECTED;

		public int swigValue() {
			return ordinal();
		}
	}
}
