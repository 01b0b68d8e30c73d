// Stand-in for the native core's AndroidPhonebookServer binding: serves the app's phonebook service
// on the RMI server.
package com.taldevo.swig.services;

public class AndroidPhonebookServer {
	private IAndroidPhonebookRmiService service;

	public AndroidPhonebookServer(IAndroidPhonebookRmiService service) {
		this.service = service;
	}

	public void init(BluetoothRmiServer rmiServer) {
	}

	public void delete() {
		if (service != null) {
			service.getEvents().getOnContactChanged().disconnect_all_slots();
		}
		service = null;
	}
}
