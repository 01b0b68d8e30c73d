// Stand-in for the native core's pointer server (libcore, SWIG binding com.taldevo.swig.services.PointerServer),
// which carries the phone's trackpad moves and button presses to the PC. Here it records what the phone
// sends: the session key, the summed pointer movement, the button state and the completed clicks.
package com.taldevo.swig.services;

import java.nio.ByteBuffer;

public class PointerServer {
	private BluetoothRmiServer rmiServer;
	private byte[] key;
	private int x;
	private int y;
	private int moveCount;
	private boolean pressed;
	private int clickCount;

	public PointerServer() {
	}

	public synchronized void init(BluetoothRmiServer rmiServer) {
		this.rmiServer = rmiServer;
	}

	public synchronized void setKey(ByteBuffer key, int length) {
		this.key = new byte[length];
		for (int i = 0; i < length; i++) {
			this.key[i] = key.get(i);
		}
	}

	public synchronized void move(int dx, int dy) {
		x += dx;
		y += dy;
		moveCount++;
	}

	public synchronized void pressButton() {
		pressed = true;
	}

	public synchronized void releaseButton() {
		if (pressed) {
			clickCount++;
		}
		pressed = false;
	}

	public synchronized BluetoothRmiServer getRmiServer() { return rmiServer; }
	public synchronized byte[] getKey() { return key; }
	public synchronized int getX() { return x; }
	public synchronized int getY() { return y; }
	public synchronized int getMoveCount() { return moveCount; }
	public synchronized boolean isPressed() { return pressed; }
	public synchronized int getClickCount() { return clickCount; }
}
