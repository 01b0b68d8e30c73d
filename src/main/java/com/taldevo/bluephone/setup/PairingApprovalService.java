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

public class PairingApprovalService extends Service {
    private static final String TAG = "b";

    @Override
    public void onCreate() {
        super.onCreate();

        if (DeviceCapabilities.supportsPairingAutoApproval()) {
            AppLog.d(TAG, "Started");
            IntentFilter pairingRequestFilter = new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST);
            pairingRequestFilter.setPriority(20000);
            registerReceiver(pairingRequestReceiver, pairingRequestFilter);
        }
    }

    private BroadcastReceiver pairingRequestReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BluetoothDevice.ACTION_PAIRING_REQUEST)) {
                AppLog.d(TAG, "Approving pairing request");
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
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
        unregisterReceiver(pairingRequestReceiver);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
