/*
 * Runnable walkthrough that drives PcHost through connect and handshake and prints each visible
 * result. It prints the notification text after each stage, the last broadcast's action and
 * connected flag, and which of a fixed list of service types ended up in ServiceLocator. The PC's
 * name and address come from the pc.name and pc.address system properties, with defaults when they
 * are unset. It asserts nothing, so it only fails if a PcHost step throws.
 */
package com.taldevo.bluephone;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.taldevo.locator.ServiceLocator;
import com.taldevo.services.DialogLockService;
import com.taldevo.services.analytics.AnalyticsService;
import com.taldevo.services.connectivity.ConnectivityService;
import com.taldevo.services.contacts.PhonebookService;
import com.taldevo.services.notifications.NotificationsService;
import com.taldevo.services.pointer.PointerService;
import com.taldevo.services.sharing.SharingManager;
import com.taldevo.source.AssistantController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The start: plays the host and the PC around the app under Robolectric and prints what the app shows.
 * Not part of the default test run; see the README for the command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    /**
     * The types checked after the handshake. A listed type missing from the locator is simply not
     * printed, and a registered type not listed here is never shown.
     */
    private static final Class<?>[] SERVICES = {ConnectivityService.class, DialogLockService.class, AnalyticsService.class,
            SessionService.class, LinkService.class, AssistantController.class, HidDeviceService.class, BeamingService.class,
            NotificationsService.class, PhonebookService.class, NotificationBridge.class, PointerService.class,
            SharingManager.class, WifiDirectSocksManager.class, ScreenBrightnessController.class, DimmingManager.class};

    @Test
    public void start() {
        // An address passed in must be a valid Bluetooth address, since it goes to
        // getRemoteDevice, which rejects malformed ones.
        PcHost host = new PcHost(RuntimeEnvironment.getApplication(), System.getProperty("pc.name", "My PC"),
                System.getProperty("pc.address", "00:11:22:33:44:55"));
        System.out.println("PC " + host.name + " (" + host.pc.getAddress() + ") is bonded and paired; it connects over Bluetooth");
        host.connect();
        System.out.println("Notification: " + host.notificationText());
        System.out.println("The PC sends its handshake");
        host.handshake();
        System.out.println("Notification: " + host.notificationText());
        List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
        // The newest broadcast is taken as the connection-state change.
        Intent state = sent.get(sent.size() - 1);
        System.out.println("Broadcast: " + state.getAction() + " connected=" + state.getBooleanExtra(MainService.EXTRA_CONNECTED, false));
        System.out.println("Registered services:");
        for (Class<?> service : SERVICES) {
            // get returns null for a type nothing registered, and that null is what filters the
            // list.
            if (ServiceLocator.getInstance().get(service) != null) {
                System.out.println("  " + service.getSimpleName());
            }
        }
    }
}
