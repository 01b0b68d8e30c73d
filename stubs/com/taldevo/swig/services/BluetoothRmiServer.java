// Stand-in for the native core's BluetoothRmiServer binding: the RMI server over the PC's Bluetooth connection.
package com.taldevo.swig.services;

public class BluetoothRmiServer {
}
