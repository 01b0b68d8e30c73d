/*
 * Robolectric tests of MainService's lifecycle with a PC. A bonded and stored PC connects through
 * PcHost. This moves the foreground notification from connecting to connected, registers the app's
 * services in ServiceLocator and broadcasts the connected state. A disconnect returns the service
 * to waiting without stopping it. An address with no stored peer instead makes the service stop
 * itself and leave no receiver registered.
 */
package com.taldevo.bluephone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.taldevo.locator.ServiceLocator;
import com.taldevo.services.notifications.NotificationsService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void knownPcConnectsHandshakesAndDrops() {
        PcHost host = new PcHost(app, "Office PC", "00:11:22:33:44:55");
        ServiceController<MainService> controller = host.connect();
        // Before any handshake the notification already names the peer, taken from the stored
        // record for the connecting address.
        assertEquals("Connecting to Office PC", host.notificationText());

        host.handshake();
        assertEquals("Connected to Office PC", host.notificationText());
        // The address PcHost passed to the handshake callback is the one recorded as the accepted
        // peer.
        assertEquals("00:11:22:33:44:55", host.rmi().getAcceptedPeer());
        ServiceLocator locator = ServiceLocator.getInstance();
        assertNotNull(locator.get(NotificationsService.class));
        assertNotNull(locator.get(LinkService.class));
        assertNotNull(locator.get(BeamingService.class));
        assertEquals("Office PC", MainService.getLocalBinder().getPeerName());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Only the last broadcast is examined; it must be the connection-state change with
        // connected set to true.
        Intent last = sent.get(sent.size() - 1);
        assertEquals(MainService.ACTION_CONNECTION_STATE_CHANGED, last.getAction());
        assertTrue(last.getBooleanExtra(MainService.EXTRA_CONNECTED, false));

        host.rmi().disconnect();
        PcHost.idle();
        // After the drop the service waits for the same PC again: the notification is back to
        // connecting, the peer name is cleared and the service has not stopped itself.
        assertEquals("Connecting to Office PC", host.notificationText());
        assertNull(MainService.getLocalBinder().getPeerName());
        assertFalse(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void unknownAddressStopsTheService() {
        // The instance is kept only for its side effects; it stores 00:11:22:33:44:55 as the known
        // peer, so the address below matches no record.
        new PcHost(app, "Office PC", "00:11:22:33:44:55");
        Intent intent = new Intent(app, MainService.class).setAction(MainService.ACTION_WAIT_FOR_CONNECTION)
                .putExtra(MainService.EXTRA_PEER_BT_ADDRESS, "66:77:88:99:AA:BB");
        ServiceController<MainService> controller = Robolectric.buildService(MainService.class, intent).create().startCommand(0, 1);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();
        // After destroy, no receiver for ACTION_DISCONNECT remains, so a self-stop followed by
        // destroy also unregisters that receiver.
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(MainService.ACTION_DISCONNECT)));
    }
}
