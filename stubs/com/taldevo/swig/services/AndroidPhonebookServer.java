// Stand-in for the native core's AndroidPhonebookServer binding: serves the app's phonebook service
// on the RMI server; whoever plays the PC reaches the service through getService().
package com.taldevo.swig.services;

public class AndroidPhonebookServer {
	private IAndroidPhonebookRmiService service;
	private BluetoothRmiServer rmiServer;

	public AndroidPhonebookServer(IAndroidPhonebookRmiService service) {
		this.service = service;
	}

	public void init(BluetoothRmiServer rmiServer) {
		this.rmiServer = rmiServer;
	}

	public IAndroidPhonebookRmiService getService() {
		return service;
	}

	public BluetoothRmiServer getRmiServer() {
		return rmiServer;
	}

	public void delete() {
		if (service != null) {
			service.getEvents().getOnContactChanged().disconnect_all_slots();
		}
		service = null;
		rmiServer = null;
	}
}
