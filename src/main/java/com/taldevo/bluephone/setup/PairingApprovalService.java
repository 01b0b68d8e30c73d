/*
 * Listens for Bluetooth pairing requests while this service is alive, and confirms them without a
 * user prompt when MainService.isKnownPeer accepts the device. It also grants that device
 * phonebook and message access. The receiver is registered in onCreate and unregistered in
 * onDestroy only when DeviceCapabilities.supportsPairingAutoApproval() holds, so both places must
 * use the same check.
 */
package com.taldevo.bluephone.setup;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.taldevo.AppLog;
import com.taldevo.bluephone.DeviceCapabilities;
import com.taldevo.bluephone.MainService;

public class PairingApprovalService extends Service {
    private static final String TAG = PairingApprovalService.class.getSimpleName();

    @Override
    public void onCreate() {
        super.onCreate();

        if (DeviceCapabilities.supportsPairingAutoApproval()) {
            AppLog.d(TAG, "Started");
            IntentFilter pairingRequestFilter = new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST);
            // The priority orders this receiver relative to other receivers registered for the
            // same broadcast.
            pairingRequestFilter.setPriority(20000);
            registerReceiver(pairingRequestReceiver, pairingRequestFilter);
        }
    }

    private BroadcastReceiver pairingRequestReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The device comes from the broadcast extra and is passed to isKnownPeer before any
            // method is called on it.
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Only a PC in the peer store is approved; any other device gets the system's prompt.
            if (action.equals(BluetoothDevice.ACTION_PAIRING_REQUEST) && MainService.isKnownPeer(context, device)) {
                AppLog.d(TAG, "Approving pairing request");
                // Confirmation is sent first and the two access grants follow, so an approved peer
                // gets its bond and both permissions in the same callback.
                device.setPairingConfirmation(true);
                device.setPhonebookAccessPermission(BluetoothDevice.ACCESS_ALLOWED);
                device.setMessageAccessPermission(BluetoothDevice.ACCESS_ALLOWED);
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLog.d(TAG, "Destroyed");
        if (DeviceCapabilities.supportsPairingAutoApproval()) {
            unregisterReceiver(pairingRequestReceiver);
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
