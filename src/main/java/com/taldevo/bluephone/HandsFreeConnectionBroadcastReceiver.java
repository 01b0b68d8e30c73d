/*
 * Turns Bluetooth broadcasts into MainService commands. Three broadcasts start the service for
 * their device: an ACL connection, an adapter connection state of connected, or a headset profile
 * state of connected. The device must be bonded and known to MainService as a peer. The adapter
 * switching off requests a stop, and all other actions are ignored. The tag given at construction
 * labels the log lines.
 */
package com.taldevo.bluephone;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.taldevo.AppLog;

/**
 * Starts MainService when a known, bonded PC connects over Bluetooth, and stops it when
 * Bluetooth is switched off.
 */
public class HandsFreeConnectionBroadcastReceiver extends BroadcastReceiver {
    private final String tag;

    public HandsFreeConnectionBroadcastReceiver(String tag) {
        this.tag = tag;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        AppLog.d(tag, "onReceive " + action);
        boolean connected;
        if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
            connected = true;
        } else if (BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
            // A missing extra reads as -1, which never equals the connected state, so such an
            // intent counts as not connected.
            connected = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, -1) == BluetoothAdapter.STATE_CONNECTED;
        } else if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
            connected = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1) == BluetoothProfile.STATE_CONNECTED;
        } else {
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)
                    && intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF) {
                MainService.requestStop(context);
            }
            return;
        }
        // Intents that report a disconnection reach this point too and stop at the connected
        // check.
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        if (connected && device != null && device.getBondState() == BluetoothDevice.BOND_BONDED
                && MainService.isKnownPeer(context, device)) {
            MainService.startForPeer(context, device);
        }
    }
}
