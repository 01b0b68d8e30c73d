/*
 * Robolectric tests for the disconnect action on the connected-PC notification and for the stop
 * broadcast. A PcHost is connected and handshaken, then the notification's first action is fired
 * through its PendingIntent. While the peer still wants confirmation, that starts a dialog
 * activity, which the helper builds from the captured intent. Cancel keeps the link. OK with the
 * checkbox ticked drops it and stores the choice, so the next press disconnects without a dialog.
 * PcHost.idle follows every trigger so queued work has run before the assertions.
 */
package com.taldevo.bluephone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DisconnectTest {
    /**
     * Used as the host's address, as the expected accepted peer and as the PeerStore key.
     */
    private static final String PC = "00:11:22:33:44:55";
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void disconnectActionConfirmsUntilToldNotToAsk() throws Exception {
        PcHost host = new PcHost(app, "Office PC", PC);
        host.connect();
        host.handshake();

        // Cancel keeps the PC connected and closes the dialog.
        Activity dialogActivity = pressDisconnectAndShowDialog(host);
        // The latest dialog is the one shown by the activity just built in
        // pressDisconnectAndShowDialog.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        PcHost.idle();
        assertTrue(dialogActivity.isFinishing());
        assertEquals(PC, host.rmi().getAcceptedPeer());
        assertTrue(MainService.getLocalBinder().isAppConnected());

        // OK with "don't show again" disconnects and keeps the choice for this PC.
        pressDisconnectAndShowDialog(host);
        dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) shadowOf(dialog).getView()).setChecked(true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        PcHost.idle();
        assertNull(host.rmi().getAcceptedPeer());
        assertFalse(MainService.getLocalBinder().isAppConnected());
        assertEquals("Connecting to Office PC", host.notificationText());
        // A fresh store loaded from storage proves the choice was persisted, not just held in
        // memory.
        PeerStore store = new PeerStore(app);
        store.load();
        assertFalse(store.getPeer(PC).showDisconnectConfirmationDialog);

        // The next time the PC is dropped at once.
        host.handshake();
        assertTrue(MainService.getLocalBinder().isAppConnected());
        // Cleared so the null check below sees only activities started by this press.
        shadowOf(app).clearNextStartedActivities();
        pressDisconnect(host);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(host.rmi().getAcceptedPeer());
        assertFalse(MainService.getLocalBinder().isAppConnected());
    }

    @Test
    public void stopBroadcastStopsTheService() {
        PcHost host = new PcHost(app, "Office PC", PC);
        ServiceController<MainService> controller = host.connect();
        app.sendBroadcast(new Intent(MainService.ACTION_STOP));
        PcHost.idle();
        // Picks the service start request carrying ACTION_STOP out of the recorded starts.
        Intent started = host.nextStartedService(i -> MainService.ACTION_STOP.equals(i.getAction()));
        assertNotNull("CloseButtonListener did not ask MainService to stop", started);
        // The captured intent is delivered by hand so the service handles it and stops itself.
        controller.withIntent(started).startCommand(0, 2);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    private static void pressDisconnect(PcHost host) throws Exception {
        host.notification().actions[0].actionIntent.send();
        PcHost.idle();
    }

    private Activity pressDisconnectAndShowDialog(PcHost host) throws Exception {
        pressDisconnect(host);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(DisconnectionConfirmationDialogActivity.class.getName(), started.getComponent().getClassName());
        // setup() runs the activity through create, start and resume, so its dialog is showing.
        return Robolectric.buildActivity(DisconnectionConfirmationDialogActivity.class, started).setup().get();
    }
}
