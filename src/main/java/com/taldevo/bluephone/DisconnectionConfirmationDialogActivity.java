/*
 * Shows an OK/Cancel dialog with a checkbox as its custom view. OK disconnects through
 * MainService's local binder. When the box is checked, it first stores
 * showDisconnectConfirmationDialog as false for the connected peer. Cancel only closes the dialog.
 * Every way the dialog goes away ends in finish, so the host activity never outlives it.
 */
package com.taldevo.bluephone;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.CheckBox;

import com.taldevo.asus.sync.R;

/**
 * Asks the user to confirm the disconnection from the PC, with a "don't show again" choice kept
 * per PC in the PeerStore.
 */
public class DisconnectionConfirmationDialogActivity extends ActivityLauncher {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final CheckBox dontShow = new CheckBox(this);
        dontShow.setText(R.string.dont_show_this_message_again);
        new AlertDialog.Builder(this)
                .setTitle(R.string.disconnect_title)
                .setMessage(R.string.disconnect_message)
                .setView(dontShow)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MainService.LocalBinder binder = MainService.getLocalBinder();
                        // Without a binder there is no session to disconnect, so the press is
                        // ignored, and the dismiss listener still finishes the activity.
                        if (binder == null) {
                            return;
                        }
                        if (dontShow.isChecked()) {
                            Context context = DisconnectionConfirmationDialogActivity.this;
                            PeerStore.PeerInfo peer = MainService.getPeerInfo(context, binder.getPeerAddress());
                            if (peer != null) {
                                peer.showDisconnectConfirmationDialog = false;
                                // A fresh PeerStore is enough, because putPeer commits straight to
                                // the shared preferences, so the cleared flag is persisted before
                                // the disconnect is requested.
                                new PeerStore(context).putPeer(peer);
                            }
                        }
                        binder.disconnect();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                })
                .show();
    }
}
