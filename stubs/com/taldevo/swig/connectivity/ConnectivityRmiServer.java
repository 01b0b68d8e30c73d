// Stand-in for the native core's ConnectivityRmiServer binding: the RMI server the PC connects to.
// Whoever plays the PC raises getOnHandshakeRequest() with its Bluetooth address.
package com.taldevo.swig.connectivity;

import com.taldevo.swig.common.AddressCallback;
import com.taldevo.swig.common.Signal;
import com.taldevo.swig.services.BluetoothRmiServer;

public class ConnectivityRmiServer extends BluetoothRmiServer {
	private final IConnectivityRmiService.AppInfo appInfo;
	private final String pairingId;
	private final int keyLength;
	private final String flavor;
	private final Signal<AddressCallback> onHandshakeRequest = new Signal<>();
	private final Signal<AddressCallback> onDisconnected = new Signal<>();
	private volatile String acceptedPeer;

	public ConnectivityRmiServer(IConnectivityRmiService.AppInfo info, String pairingId, int keyLength, String flavor) {
		this.appInfo = info;
		this.pairingId = pairingId;
		this.keyLength = keyLength;
		this.flavor = flavor;
	}

	public IConnectivityRmiService.AppInfo getAppInfo() { return appInfo; }
	public String getPairingId() { return pairingId; }
	public int getKeyLength() { return keyLength; }
	public String getFlavor() { return flavor; }

	public Signal<AddressCallback> getOnHandshakeRequest() {
		return onHandshakeRequest;
	}

	public Signal<AddressCallback> getOnDisconnected() {
		return onDisconnected;
	}

	public void acceptHandshake(String peerAddress) {
		acceptedPeer = peerAddress;
	}

	public String getAcceptedPeer() {
		return acceptedPeer;
	}

	public void disconnect() {
		String peer = acceptedPeer;
		acceptedPeer = null;
		if (peer != null) {
			onDisconnected.call(peer);
		}
	}
}
