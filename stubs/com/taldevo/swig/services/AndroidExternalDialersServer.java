// Stand-in for the native core's AndroidExternalDialersServer binding: the dialer service on the RMI server.
package com.taldevo.swig.services;

public class AndroidExternalDialersServer {
	public void init(BluetoothRmiServer rmiServer) {
	}
}
