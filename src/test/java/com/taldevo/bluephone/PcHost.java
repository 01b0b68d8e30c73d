/*
 * Test fixture that plays the host side around the app under Robolectric. The constructor prepares
 * a fresh process: a cleared ServiceLocator, the granted runtime permissions and listener access,
 * a bonded Bluetooth device, a fake display service and a stored PeerStore record. connect()
 * broadcasts the ACL connection and builds the MainService the app asked for. handshake() then
 * fires the PC's handshake callback on the RMI server that service registered, and idle() drains
 * the main looper so posted work runs. Call connect() before handshake() and rmi(), because both
 * read the locator that the service fills.
 */
package com.taldevo.bluephone;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.display.IDisplayManager;
import android.os.Binder;
import android.os.Looper;
import android.provider.Settings;

import com.taldevo.locator.ServiceLocator;
import com.taldevo.services.notifications.NotificationListenerService;
import com.taldevo.swig.connectivity.ConnectivityRmiServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.function.Predicate;

/** Plays the host's part for tests and the start example: access, a bonded PC, the PC's handshake. */
public class PcHost {
    public final Application app;
    public final BluetoothDevice pc;
    public final String name;
    /** The temporary brightness the app last set on the display service; null before any. */
    public static Float brightness;
    /** The notification listener the host created in connect(); the system posts to it. */
    public NotificationListenerService listener;

    public PcHost(Application app, String name, String address) {
        this.app = app;
        this.name = name;
        // A fresh process: the app's static registry from an earlier test is gone.
        ReflectionHelpers.setStaticField(ServiceLocator.class, "instance", null);
        // These are the five permissions setup asks for. No location permission is among them, and
        // MainActivityTest relies on that.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_CALL_LOG);
        grantListenerAccess(app);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        pc = adapter.getRemoteDevice(address);
        shadowOf(pc).setName(name);
        shadowOf(pc).setBondState(BluetoothDevice.BOND_BONDED);
        // The bonded set holds only this PC, so any other address is unbonded.
        shadowOf(adapter).setBondedDevices(Collections.singleton(pc));
        // The display service the brightness override goes to: Robolectric has none.
        ShadowServiceManager.addBinderService("display", IDisplayManager.class, (IDisplayManager) Proxy.newProxyInstance(
                IDisplayManager.class.getClassLoader(), new Class<?>[]{IDisplayManager.class}, (proxy, method, args) -> {
                    // args[1] is the brightness argument of setTemporaryBrightness. asBinder
                    // answers a fresh Binder and every other method answers null.
                    if (method.getName().equals("setTemporaryBrightness")) brightness = (Float) args[1];
                    return method.getName().equals("asBinder") ? new Binder() : null;
                }));
        // A fixed 16-byte key computed from the index, so every run stores the same peer record
        // under this address and name.
        byte[] key = new byte[16];
        for (int i = 0; i < key.length; i++) key[i] = (byte) (i * 7 + 1);
        new PeerStore(app).putPeer(new PeerStore.PeerInfo(address, name, key));
    }

    /** A bonded "Office PC" at 00:11:22:33:44:55, connected and past its handshake. */
    public static PcHost connected(Application app) {
        PcHost host = new PcHost(app, "Office PC", "00:11:22:33:44:55");
        host.connect();
        host.handshake();
        return host;
    }

    /** The user lets the app's notification listener in. */
    public static void grantListenerAccess(Application app) {
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, NotificationListenerService.class).flattenToString());
    }

    /** Reports the PC's Bluetooth connection to the app's receiver and starts the service it asks for. */
    public ServiceController<MainService> connect() {
        listener = Robolectric.buildService(NotificationListenerService.class).create().get();
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, pc));
        // Runs the app's ACL receiver, which queues the service start that is looked up next.
        idle();
        // Starts of other services are consumed and dropped on the way to the MainService start.
        Intent started = nextStartedService(i -> MainService.class.getName().equals(i.getComponent().getClassName()));
        if (started == null) {
            throw new AssertionError("MainService was not started");
        }
        // The service gets the exact intent the app sent, with start id 1, so it sees the same
        // action and extras.
        return Robolectric.buildService(MainService.class, started).create().startCommand(0, 1);
    }

    /** The next service the app started that matches, skipping the others; null if none. */
    public Intent nextStartedService(Predicate<Intent> which) {
        Intent started;
        // Each poll removes an intent from Robolectric's queue, so skipped intents are gone for
        // later callers; an empty queue ends the loop with null.
        do {
            started = shadowOf(app).getNextStartedService();
        } while (started != null && !which.test(started));
        return started;
    }

    public ConnectivityRmiServer rmi() {
        return ServiceLocator.getInstance().get(ConnectivityRmiServer.class);
    }

    public void handshake() {
        // Invokes the server's handshake callback with the PC's address. rmi() returns null until
        // MainService has registered the server, so connect() must come first.
        rmi().getOnHandshakeRequest().call(pc.getAddress());
        idle();
    }

    /** The app's first notification, its connection state. */
    public Notification notification() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        // Index 0 throws if the app has posted no notification yet.
        return shadowOf(nm).getAllNotifications().get(0);
    }

    public String notificationText() {
        return notification().extras.getString(Notification.EXTRA_TEXT);
    }

    public static void idle() {
        // Runs every task queued on the main looper that is due at the current clock time, without
        // advancing the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
