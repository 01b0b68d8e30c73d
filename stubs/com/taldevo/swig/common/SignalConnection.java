// Stand-in for the native core's signal connection: the link between one signal and one slot.
package com.taldevo.swig.common;

public class SignalConnection {
	private final Signal<?> signal;
	private final Object slot;
	private boolean connected = true;

	SignalConnection(Signal<?> signal, Object slot) {
		this.signal = signal;
		this.slot = slot;
	}

	public void disconnect() {
		if (connected) {
			signal.remove(slot);
			connected = false;
		}
	}
}
