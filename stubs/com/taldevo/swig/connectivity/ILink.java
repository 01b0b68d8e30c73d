// Stand-in for the native core's ILink binding: the base of the link servers, kept on the RMI server.
package com.taldevo.swig.connectivity;

import com.taldevo.swig.services.BluetoothRmiServer;

public class ILink {
	public enum LinkType {
		LinkUnknown, LinkWiFi, LinkHotspot, LinkWiFiDirect;

		public int swigValue() {
			return ordinal();
		}

		/**
		 * Unknown values throw ArrayIndexOutOfBoundsException here; SWIG's generated lookup throws
		 * IllegalArgumentException.
		 */
		public static LinkType swigToEnum(int value) {
			return values()[value];
		}
	}

	private BluetoothRmiServer rmiServer;

	public void init(BluetoothRmiServer rmiServer) {
		this.rmiServer = rmiServer;
	}

	public BluetoothRmiServer getRmiServer() {
		return rmiServer;
	}

	public void delete() {
		rmiServer = null;
	}
}
