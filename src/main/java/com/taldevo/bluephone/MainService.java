/*
 * Runs as a foreground service that keeps one paired Bluetooth peer served at a time, tracked by
 * the ConnectionState field and the activePeer record loaded from PeerStore. onStartCommand passes
 * a peer address to startPeerConnection, which registers a ConnectivityService and
 * ConnectivityRmiServer in the ServiceLocator, takes a partial wake lock and arms a two-minute
 * stop timeout. When the expected peer handshakes, startAppServices registers and starts the
 * feature services, most of them gated by DeviceCapabilities. On disconnect, stopAppServices and
 * stopConnection tear down in that order and waiting restarts for the same address. The static
 * helpers let other components start, stop or query the service and look up known, connected
 * peers.
 */
package com.taldevo.bluephone;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;

import com.taldevo.AppLog;
import com.taldevo.asus.sync.R;
import com.taldevo.rfcomm.RfcommAcceptor;
import com.taldevo.rfcomm.RfcommSocket;
import com.taldevo.bluephone.setup.PermissionUtils;
import com.taldevo.bluephone.setup.SetupActivity;
import com.taldevo.bluephone.setup.SetupCompat;
import com.taldevo.bluephone.startup.AppInitializer;
import com.taldevo.locator.ServiceLocator;
import com.taldevo.services.DialogLockService;
import com.taldevo.services.analytics.AnalyticsService;
import com.taldevo.services.content.ContentService;
import com.taldevo.services.connectivity.ConnectivityService;
import com.taldevo.services.contacts.PhonebookService;
import com.taldevo.services.dialers.ExternalDialersService;
import com.taldevo.services.telephony.LegacyTelephonyService;
import com.taldevo.services.telephony.TelephonyService;
import com.taldevo.services.language.LanguageSwitchService;
import com.taldevo.services.pointer.PointerService;
import com.taldevo.services.notifications.NotificationsService;
import com.taldevo.services.sharing.SharingManager;
import com.taldevo.source.AssistantController;
import com.taldevo.swig.common.IOsapiAcceptor;
import com.taldevo.swig.common.IOsapiSocket;
import com.taldevo.swig.common.KVStore;
import com.taldevo.swig.common.SwigFactory;
import com.taldevo.swig.connectivity.ConnectivityRmiServer;
import com.taldevo.swig.connectivity.IConnectivityRmiService;
import com.taldevo.swig.services.AndroidExternalDialersServer;
import com.taldevo.swig.services.AndroidNotificationServer;
import com.taldevo.swig.services.PointerServer;
import com.taldevo.swig.services.ShareServer;
import com.taldevo.utils.ContextUtils;
import com.taldevo.utils.OverlayPermissions;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * A Service that waits for a Bluetooth peer to connect and runs the app services while it is connected.
 * <p/>
 * This service can receive a wait-for-connection action and a stop action.
 */
@SuppressWarnings("WeakerAccess")
public class MainService extends Service {
    // Crashes the app on purpose, for testing
    public static final String ACTION_CRASH = "com.taldevo.bluephone.action.CRASH";
    /**
     * Sent by broadcastConnectionState with EXTRA_CONNECTED set to true only for APP_CONNECTED;
     * requestStop sends it without the extra.
     */
    public static final String ACTION_CONNECTION_STATE_CHANGED = "com.taldevo.bluephone.action.CONNECTION_STATE_CHANGED";
    public static final String EXTRA_CONNECTED = "com.taldevo.bluephone.extra.CONNECTED";
    private static final boolean ENABLE_DEBUG = false;
    private static final String TAG = MainService.class.getSimpleName();
    /**
     * Broadcast by the notification's disconnect button; closeButtonReceiver, registered in
     * onCreate, handles it.
     */
    public static final String ACTION_DISCONNECT = "com.taldevo.bluephone.action.DISCONNECT";
    /**
     * onStartCommand stops the service on this action; ACTION_WAIT_FOR_CONNECTION instead starts
     * waiting for the address in EXTRA_PEER_BT_ADDRESS.
     */
    public static final String ACTION_STOP = "com.taldevo.bluephone.action.STOP";
    public static final String ACTION_WAIT_FOR_CONNECTION = "com.taldevo.bluephone.action.WAIT_FOR_CONNECTION";
    public static final String EXTRA_PEER_BT_ADDRESS = "com.taldevo.bluephone.extra.PEER_BT_ADDRESS";
    private static final String NOTIFICATION_CHANNEL_ID = "main";
    /**
     * 2 * 60 * 1000 = 120000 ms; the log in startPeerConnection divides by 1000 and prints 120
     * seconds.
     */
    private static final int WAIT_FOR_CONNECTION_TIMEOUT_MS = 2 * 60 * 1000;
    /**
     * startForeground and the later notify calls share this id, so each update replaces the one
     * foreground notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 0xDEADBEAF;
    /**
     * Posted when waiting starts and removed when app services start or the connection stops; if
     * it fires, the peer never handshaked in time and the whole service stops, which runs
     * onDestroy.
     */
    private Runnable waitTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            AppLog.debug(TAG, "mWaitForConnectionTimedOutRunnable");
            stopSelf();
        }
    };
    /**
     * Created in onCreate on the calling thread's looper; connectivity callbacks,
     * LocalBinder.disconnect and the session listener are funnelled through it, so they run on one
     * thread with onStartCommand.
     */
    private Handler handler;
    /**
     * Chooses between startForeground (first call) and a plain notify (later calls) in
     * enableOrUpdateForeground; disableForeground clears it.
     */
    private boolean foregroundStarted;
    private ConnectionState state = ConnectionState.UNINITIALIZED;
    /**
     * Set by startPeerConnection only after the address is found in PeerStore, and cleared by
     * stopConnection; its address, key and name are handed to the services started in
     * startAppServices.
     */
    private PeerStore.PeerInfo activePeer;
    private Dialog disconnectDialog;
    /**
     * Gives other components the LocalBinder that startAppServices registers in the locator,
     * without binding; returns null when there is no locator instance.
     */
    public static LocalBinder getLocalBinder() {
        ServiceLocator serviceLocator = ServiceLocator.getInstance();
        if (serviceLocator == null) {
            AppLog.error(TAG, "getLocalBinder() - couldn't get instance of local service manager");
            return null;
        }
        else {
            return serviceLocator.get(LocalBinder.class);
        }
    }

    /**
     * Both factories stay referenced in fields while registered with SwigFactory; destroyService
     * unregisters them by registering null.
     */
    private SwigFactory.ISwigFactory_BluetoothRFCOMMAcceptorOsapi acceptorFactory;
    private SwigFactory.ISwigFactory_BluetoothRFCOMMSocketOsapi socketFactory;
    /**
     * The process-wide locator fetched in onCreate; every service is registered by class here and
     * later looked up by the same class to stop it.
     */
    private ServiceLocator serviceManager;
    // There are 4 states:
    //  UNINITIALIZED
    //  |-- start() --> WAITING_FOR_APP_CONNECTION
    //                  |-- onHandshake() -> APP_CONNECTED
    //                                      |-- onDisconnected() -> APP_DISCONNECTED
    //                                                             |-- start() -> WAITING_FOR_APP_CONNECTION
    //                                                             |-- onDestroy() -> UNINITIALIZED
    private PowerManager.WakeLock wakeLock;
    /**
     * Created and registered in startAppServices and unregistered in stopAppServices, so it exists
     * only while the app is connected.
     */
    private BeamingStateReceiver beamingStateReceiver;
    /**
     * True between a BEAMING_SINK_CONNECTED broadcast and a sink or source disconnect broadcast;
     * stopAppServices also resets it.
     */
    private boolean beamingActive;
    /**
     * Closes open system dialogs, such as the expanded notification shade, before running the
     * disconnect flow, so a confirmation dialog is not hidden behind them.
     */
    public BroadcastReceiver closeButtonReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppLog.debug(TAG, "CloseButtonListener onReceive");
            context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
            disconnectWithDialog();
        }
    };
    private ConnectivityService.ConnectivityListener connectivityListener = new ConnectivityService.ConnectivityListener() {
        // A single runnable instance, so onDisconnected can remove one that is still pending
        // before posting again; a burst of disconnect callbacks then runs onPeerDisconnected once.
        private Runnable disconnectTask = new Runnable() {
            @Override
            public void run() {
                onPeerDisconnected();
            }
        };

        @Override
        public void onHandshake(final String peerAddress, final ConnectivityService.HandshakeCallback callback) {
            // Posted to the handler so the state checks and service start-up run on the handler
            // thread rather than the caller's.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    AppLog.debug(TAG, "ConnectivityListener: onHandshake " + peerAddress);
                    // Example: waiting for AA and AA handshakes, so services start and the
                    // handshake is accepted; if BB handshakes instead, everything is torn down,
                    // waiting restarts for BB and this handshake is never accepted.
                    if (activePeer != null && activePeer.address.equals(peerAddress)) {
                        startAppServices();
                        callback.accept();
                    } else {
                        AppLog.debug(TAG, "ConnectivityListener: unexpected peer connected, restarting with " + peerAddress);
                        stopAndResetServices();
                        startPeerConnection(peerAddress);
                    }
                }
            });
        }

        @Override
        public void onDisconnected(String peerAddress) {
            AppLog.debug(TAG, "ConnectivityListener: onDisconnected " + peerAddress);
            handler.removeCallbacks(disconnectTask);
            handler.post(disconnectTask);
        }
    };
    @SuppressWarnings("unused")
    public BroadcastReceiver crashReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            throw new RuntimeException("Crash test (not a real crash)");
        }
    };

    /**
     * Enters the foreground before anything else, then initialises the app, fetches the locator,
     * installs the RFCOMM factories and creates the handler that the later state machine uses.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // A service started through startForegroundService (startForPeer and requestStop on API 26
        // and later) must call startForeground soon, so this comes first.
        enableOrUpdateForeground();
        AppInitializer.initialize(this);
        AppLog.debug(TAG, "onCreate");
        serviceManager = ServiceLocator.getInstance();
        registerSwigFactories();
        handler = new Handler();
        // Registered with the app's broadcast permission, so only senders holding it can trigger a
        // disconnect.
        registerReceiver(closeButtonReceiver, new IntentFilter(ACTION_DISCONNECT), ContextUtils.getBroadcastPermission(this), null);
    }

    //returns the current app's version. special handling for 1.2 -> report 1.1 where required
    private String getAppVersion()
    {
        // Stays empty if the package lookup fails. Example with the legacy flag set: "1.2.5"
        // becomes "1.1.5"; "1.3.0" is returned unchanged.
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(),0).versionName;

            //if running a 1.2.X version on a device that needs the legacy version, need to report 1.1 instead.
            if (DeviceCapabilities.reportsLegacyVersion())
            {
                if ( version.startsWith("1.2.") )
                {
                    AppLog.debug(TAG, "getVersion: returning 1.1 instead of 1.2");
                    version = version.replace("1.2.", "1.1.");
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            AppLog.error(TAG, "Failed to get app version", e);
        }
        return version;
    }

    /**
     * Runs on the handler after the expected peer handshakes; needs activePeer set and the
     * ConnectivityRmiServer registered by startPeerConnection, because most servers below are
     * initialised against it.
     */
    private void startAppServices() {
        AppLog.debug(TAG, "startAppServices starts, state=" + state);
        // A second handshake while connected returns here, so services are not registered and
        // started twice.
        if (state == ConnectionState.APP_CONNECTED) {
            AppLog.debug(TAG, "startAppServices: already started");
            return;
        }

        // Set first so the session listener below and any re-entry already see APP_CONNECTED.
        state = ConnectionState.APP_CONNECTED;
        // The wake lock only covers the waiting period; it was taken in startPeerConnection, so it
        // is held here.
        releaseWakeLock();
        handler.removeCallbacks(waitTimeoutRunnable);

        serviceManager.register(AnalyticsService.class, AnalyticsHelper.createAnalyticsService(this));
        serviceManager.register(SessionService.class, new SessionService(this, activePeer.address));
        // Callbacks arrive on the handler; both refresh the session only while still connected,
        // and onSessionClosed does nothing.
        serviceManager.get(SessionService.class).addListener(new SessionService.SessionListener() {
            @Override
            public void onSessionUpdated() {
                if (state == ConnectionState.APP_CONNECTED) {
                    SessionService service = serviceManager.get(SessionService.class);
                    if (service != null) {
                        service.update();
                    }
                }
            }

            @Override
            public void onPeerReconnected() {
                if (state == ConnectionState.APP_CONNECTED) {
                    SessionService service = serviceManager.get(SessionService.class);
                    if (service != null) {
                        service.update();
                    }
                }
            }

            @Override
            public void onSessionClosed() {

            }
        }, handler);
        // Started before PointerService, which needs this service's link server manager.
        serviceManager.register(LinkService.class, new LinkService(this));
        serviceManager.get(LinkService.class).start();
        serviceManager.register(AssistantController.class, new AssistantController(this));
        serviceManager.register(HidDeviceService.class, new HidDeviceService(activePeer.address));
        serviceManager.register(BeamingService.class, new BeamingService(this, activePeer.key));
        serviceManager.get(BeamingService.class).start();

        // One notification server, initialised against the RMI server, is shared by the
        // notification, status, bridge, language, content, dialer and telephony services below.
        final AndroidNotificationServer androidNotificationServer = new AndroidNotificationServer();
        androidNotificationServer.init(serviceManager.get(ConnectivityRmiServer.class));

        // The overlay flag passed on is true only when the device needs the prompt and the overlay
        // permission is already granted; otherwise it is false.
        boolean needsOverlayPrompt = DeviceCapabilities.needsOverlayPrompt();
        //noinspection UnusedAssignment
        boolean isOverlayPermissionsGranted = false;

        if (needsOverlayPrompt) {
            isOverlayPermissionsGranted = OverlayPermissions.canDrawOverlays(this);
        }

        // The third argument is true when the device has a dialer or a pointer.
        serviceManager.register(NotificationsService.class, new NotificationsService(this,
                androidNotificationServer,
                DeviceCapabilities.hasDialer() || DeviceCapabilities.hasPointer(),
                needsOverlayPrompt && isOverlayPermissionsGranted,
                R.string.notification_dismissal_prompt,
                R.string.dont_show_again));

        PhonebookService phonebookService = new PhonebookService(this, serviceManager.get(ConnectivityRmiServer.class));
        serviceManager.register(PhonebookService.class, phonebookService);

        phonebookService.start();

        // Optional; the start further down and stopAppServices both check whether it was
        // registered.
        if (DeviceCapabilities.hasStatusService()) {
            serviceManager.register(StatusService.class, new StatusService(this, androidNotificationServer));
        }

        serviceManager.register(NotificationBridge.class, new NotificationBridge(this, androidNotificationServer));

        serviceManager.get(NotificationBridge.class).start();
        // Needs both a dialer and a pointer, unlike the NotificationsService flag above, which
        // needs either one.
        if (DeviceCapabilities.hasDialer() && DeviceCapabilities.hasPointer()) {
            PointerServer pointerServer = new PointerServer();
            pointerServer.init(serviceManager.get(ConnectivityRmiServer.class));
            serviceManager.register(PointerService.class, new PointerService(this, pointerServer, serviceManager.get(LinkService.class).getLinkServerManager(), activePeer.key));
            serviceManager.get(PointerService.class).start();
        }
        // One receiver covers all three beaming actions: sink connected leads to onBeamingStarted,
        // and either disconnect leads to onBeamingStopped.
        beamingStateReceiver = new BeamingStateReceiver();
        IntentFilter intentFilter = new IntentFilter("com.taldevo.bluephone.action.BEAMING_SINK_CONNECTED");
        intentFilter.addAction("com.taldevo.bluephone.action.BEAMING_SINK_DISCONNECTED");
        intentFilter.addAction("com.taldevo.bluephone.action.BEAMING_SOURCE_DISCONNECTED");
        registerReceiver(beamingStateReceiver, intentFilter, ContextUtils.getBroadcastPermission(this), null);

        serviceManager.get(NotificationsService.class).start();

        if (serviceManager.get(StatusService.class) != null) {
            serviceManager.get(StatusService.class).start();
        }

        // Registered so the static getLocalBinder can find a binder while connected.
        serviceManager.register(LocalBinder.class, new LocalBinder());

        // Language switch indication
        serviceManager.register(LanguageSwitchService.class, new LanguageSwitchService(this, androidNotificationServer, activePeer.name, getResources().getString(R.string.legacy_android_language_switch_tip)));
        serviceManager.get(LanguageSwitchService.class).start();

        // Sharing: Start Content services
        if (DeviceCapabilities.hasContentServices()) {
            serviceManager.register(ContentService.class, new ContentService(this, androidNotificationServer));
            serviceManager.get(ContentService.class).start();
        }

        // Sharing: register the share server with the SharingManager and start it
        if (DeviceCapabilities.hasShareServer()) {
            // using secure random for the seed in the SharingManager object
            byte[] seed = new SecureRandom().generateSeed(64);
            // The 64 random seed bytes are copied into a direct buffer, and their count is passed
            // alongside.
            ByteBuffer shareServerSeedBuff = ByteBuffer.allocateDirect(seed.length);
            shareServerSeedBuff.put(seed);

            ShareServer shareServer = new ShareServer(shareServerSeedBuff, seed.length);
            shareServer.init(serviceManager.get(ConnectivityRmiServer.class));
            // The SharingManager gets the file provider authority and the file-sharing flag;
            // onBeamingStarted and onBeamingStopped later switch sharing on and off through it.
            serviceManager.register(SharingManager.class,
                    new SharingManager(this, shareServer, "com.taldevo.asus.sync.fileprovider", DeviceCapabilities.isFileSharingEnabled()));

            serviceManager.get(SharingManager.class).registerCallbacks();
            // end of share server registration
        }

        if (DeviceCapabilities.hasWifiDirectSocks()) {
            serviceManager.register(WifiDirectSocksManager.class, new WifiDirectSocksManager(this));
            serviceManager.get(WifiDirectSocksManager.class).start();
        }

        // The service is registered before its server is initialised; stopAppServices stops it
        // under the same hasDialer check.
        if(DeviceCapabilities.hasDialer()) {
            AndroidExternalDialersServer androidExternalDialersServer = new AndroidExternalDialersServer();
            serviceManager.register(ExternalDialersService.class, new ExternalDialersService(this, androidExternalDialersServer));
            androidExternalDialersServer.init(serviceManager.get(ConnectivityRmiServer.class));
            serviceManager.get(ExternalDialersService.class).start();
        }
        if (DeviceCapabilities.hasScreenBrightness()){
            serviceManager.register(ScreenBrightnessController.class, new ScreenBrightnessController(this));
            serviceManager.get(ScreenBrightnessController.class).register();
        }
        if (DeviceCapabilities.hasHelperService()){
            serviceManager.register(HelperService.class, new HelperService(this));
            serviceManager.get(HelperService.class).start();
        }
        serviceManager.register(DimmingManager.class, new DimmingManager(this));
        serviceManager.get(DimmingManager.class).start();
        if (DeviceCapabilities.hasMediaService()) {
            serviceManager.register(MediaService.class, new MediaService(this));
            serviceManager.get(MediaService.class).start();
        }

        // Exactly one of the two telephony services is registered, chosen by legacy mode;
        // stopAppServices stops whichever one is present.
        if (DeviceCapabilities.hasTelephonyService()) {
            if(!SetupCompat.isLegacyMode()) {
                serviceManager.register(TelephonyService.class, new TelephonyService(this, androidNotificationServer));
                serviceManager.get(TelephonyService.class).start();
            } else {
                serviceManager.register(LegacyTelephonyService.class, new LegacyTelephonyService(this, androidNotificationServer));
                serviceManager.get(LegacyTelephonyService.class).start();
            }
        }

        // foregroundStarted is already true here, so this only reposts the notification, now
        // reading "connected to" instead of "connecting to".
        enableOrUpdateForeground(); // updates notification
        broadcastConnectionState(ConnectionState.APP_CONNECTED);
        AppLog.debug(TAG, "startAppServices ends");
    }

    /**
     * Reduces the state to a single flag: APP_CONNECTED gives true and any other state gives
     * false; it is sent with the app's broadcast permission.
     */
    private void broadcastConnectionState(ConnectionState stateType) {
        sendBroadcast(new Intent(ACTION_CONNECTION_STATE_CHANGED).putExtra(EXTRA_CONNECTED, stateType == ConnectionState.APP_CONNECTED), ContextUtils.getBroadcastPermission(this));
    }

    /**
     * Assumes a lock is held; it is called only from startAppServices and from stopConnection in
     * the waiting state, both paths where startPeerConnection acquired one.
     */
    private void releaseWakeLock() {
        wakeLock.release();
        wakeLock = null;
    }

    /**
     * Does anything only in APP_CONNECTED and leaves the service in APP_DISCONNECTED, the state
     * stopConnection needs. NotificationBridge, StatusService, HidDeviceService and PointerService
     * are unregistered; the others are stopped but stay in the locator.
     */
    private void stopAppServices() {
        AppLog.debug(TAG, "stopAppServices starts");
        if (state != ConnectionState.APP_CONNECTED) {
            AppLog.debug(TAG, "stopAppServices: not started");
            return;
        }

        // Changed before anything is stopped, so session listener callbacks stop refreshing; the
        // explicit update further down is the last one.
        state = ConnectionState.APP_DISCONNECTED;
        beamingActive = false;

        if (serviceManager.get(NotificationBridge.class) != null) {
            serviceManager.get(NotificationBridge.class).stop();
            serviceManager.unregister(NotificationBridge.class);
        }
        if (serviceManager.get(StatusService.class) != null) {
            serviceManager.get(StatusService.class).stop();
            serviceManager.unregister(StatusService.class);
        }
        // No null check here, and also for SessionService, AssistantController and
        // LanguageSwitchService, because startAppServices always registers them.
        serviceManager.get(NotificationsService.class).stop();
        if (serviceManager.get(BeamingService.class) != null) {
            serviceManager.get(BeamingService.class).stop();

        }
        serviceManager.unregister(HidDeviceService.class);
        if (serviceManager.get(PointerService.class) != null) {
            serviceManager.get(PointerService.class).stop();
            serviceManager.unregister(PointerService.class);
        }

        if (serviceManager.get(LinkService.class) != null) {
            serviceManager.get(LinkService.class).stop();
        }
        if (serviceManager.get(PhonebookService.class) != null) {
            serviceManager.get(PhonebookService.class).stop();
        }

        serviceManager.get(SessionService.class).update();
        // Pairs with the registration in startAppServices; a second unregister would throw, which
        // the APP_CONNECTED guard prevents.
        unregisterReceiver(beamingStateReceiver);
        serviceManager.get(AssistantController.class).stop();
        serviceManager.get(LanguageSwitchService.class).stop();

        if(DeviceCapabilities.hasDialer()) {
            serviceManager.get(ExternalDialersService.class).stop();
        }

        // Sharing: stop the SharingManager
        if (serviceManager.get(SharingManager.class) != null) {
            serviceManager.get(SharingManager.class).shutdown();
        }
        if (serviceManager.get(ScreenBrightnessController.class) != null){
            serviceManager.get(ScreenBrightnessController.class).unregister();
        }
        if(serviceManager.get(HelperService.class) != null){
            serviceManager.get(HelperService.class).stop();
        }
        if(serviceManager.get(DimmingManager.class) != null) {
            serviceManager.get(DimmingManager.class).stop();
        }
        if (serviceManager.get(MediaService.class) != null) {
            serviceManager.get(MediaService.class).stop();
        }

        if(serviceManager.get(TelephonyService.class) != null) {
            serviceManager.get(TelephonyService.class).stop();
        }

        if(serviceManager.get(ContentService.class) != null) {
            serviceManager.get(ContentService.class).stop();
        }

        if(serviceManager.get(LegacyTelephonyService.class) != null) {
            serviceManager.get(LegacyTelephonyService.class).stop();
        }
        if(serviceManager.get(WifiDirectSocksManager.class) != null) {
            serviceManager.get(WifiDirectSocksManager.class).stop();
        }

        // Tells listeners the app is disconnected; the connection itself is still up until
        // stopConnection runs.
        broadcastConnectionState(ConnectionState.APP_DISCONNECTED);
        AppLog.debug(TAG, "stopAppServices ends");
    }

    /**
     * Entry point for a start request. It checks permissions, reconciles any peer already being
     * handled, and from UNINITIALIZED registers the connectivity services and starts the
     * two-minute wait. Without full access it opens setup and stops the service.
     */
    private void startPeerConnection(final String peerBluetoothAddress) {
        AppLog.debug(TAG, "start entered: state=" + state + ", address=" + peerBluetoothAddress);

        // 1.Make sure we have permissions, otherwise start the setup flow and exit
        if (!PermissionUtils.hasFullAccess(this)) {
            AppLog.debug(TAG, "Missing permissions, launching setup activity");
            Intent setupIntent = new Intent(this, SetupActivity.class);
            setupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(setupIntent);
            stopSelf();
            return;
        }
        // 2.Verify current state and begin the processing if we are not busy with a previously connected phone
        if (state == ConnectionState.APP_DISCONNECTED) {
            // disconnected, might be listening for connectivity, clear all
            stopAndResetServices();
        }
        // Example: serving AA while AA is still connected and a request for BB arrives, so it is
        // ignored. A request for AA with a new stored key resets everything and starts over. A
        // request for AA with the same key keeps the current setup.
        if (state == ConnectionState.WAITING_FOR_APP_CONNECTION || state == ConnectionState.APP_CONNECTED) {
            // if actively serving a different phone and the currently served phone is connected, return
            if (!activePeer.address.equals(peerBluetoothAddress) && isPeerConnected(getApplicationContext(), activePeer.address)) {
                AppLog.debug(TAG, "start: ignoring start request since previous peer " + activePeer.address +
                        " is still connected");
                return;
            }
            // if trying to connect to the same phone that is already actively being served, check if the key changed
            PeerStore.PeerInfo peerInfo = getPeerInfo(getApplicationContext(), peerBluetoothAddress);
            AppLog.debug(TAG, "start: checking key and peer against current one. startingWithPeerKeyLastByte=" + PeerStore.getKeyLastByte(peerInfo) +
                    ", mActivePeerInfo.keyLastByte=" + PeerStore.getKeyLastByte(activePeer));
            if (!activePeer.address.equals(peerBluetoothAddress) || (peerInfo != null && !Arrays.equals(activePeer.key, peerInfo.key))) {
                // connect with a different configuration - stop everything and continue
                stopAndResetServices();
            } else {
                AppLog.debug(TAG, "start: no need to re-init");
            }
        }

        // Reached only if nothing was reset above, meaning the same peer was requested while still
        // waiting, so the deadline is pushed back another two minutes.
        if (state == ConnectionState.WAITING_FOR_APP_CONNECTION) {
            // still waiting for connection so reset timeout and return
            resetWaitForConnectionTimeout();
            return;
        }

        // The same peer requested while already APP_CONNECTED ends here without change.
        if (state != ConnectionState.UNINITIALIZED) {
            AppLog.debug(TAG, "start: skipping, state=" + state);
            return;
        }

        // at that point, uninitialized and ready for a new start request
        PeerStore.PeerInfo peerInfo = getPeerInfo(getApplicationContext(), peerBluetoothAddress);
        AppLog.debug(TAG, "start: keyLastByte=" + PeerStore.getKeyLastByte(peerInfo));
        if (peerInfo == null) {
            // unknown peer, exit...
            stopSelf();
            return;
        }

        // Set before the notification update so it reads "connecting to" followed by the peer's
        // name.
        state = ConnectionState.WAITING_FOR_APP_CONNECTION;
        activePeer = peerInfo;

        enableOrUpdateForeground();

        serviceManager.register(DialogLockService.class, new DialogLockService());


        // 3.Start connectivity checker and return
        serviceManager.register(ConnectivityService.class, new ConnectivityService(this, Looper.myLooper()));

        IConnectivityRmiService.AppInfo info = new IConnectivityRmiService.AppInfo();
        info.setAppVersion(getAppVersion());
        info.setOsVersion(Build.VERSION.RELEASE);
        info.setHardware(Build.HARDWARE);
        info.setManufacturer(Build.MANUFACTURER);
        info.setModel(Build.MODEL);
        // The RMI server carries the device info, pairing id, key length and flavor id; it is
        // registered before ConnectivityService.start and startAppServices look it up.
        serviceManager.register(ConnectivityRmiServer.class, new ConnectivityRmiServer(info, peerInfo.getPairingId(), peerInfo.key.length, getResources().getString(R.string.flavor_identifier)));
        serviceManager.get(ConnectivityService.class).start(connectivityListener, serviceManager.get(ConnectivityRmiServer.class));
        // Keeps the CPU awake while waiting; released when services start or the connection stops.
        acquireWakeLock();

        // wait for connection for 2 minutes
        handler.postDelayed(waitTimeoutRunnable, WAIT_FOR_CONNECTION_TIMEOUT_MS);
        AppLog.debug(TAG, "start: waiting for connection for " + WAIT_FOR_CONNECTION_TIMEOUT_MS / 1000 + " seconds, address=" + peerBluetoothAddress);
    }

    /**
     * A partial wake lock tagged with the class name and taken without a timeout; releaseWakeLock
     * is the only release.
     */
    private void acquireWakeLock() {
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = pm.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                getClass().getName());
        wakeLock.acquire();
    }

    /**
     * Throws outside the waiting state; its only caller checks the state first.
     */
    private void resetWaitForConnectionTimeout() {
        AppLog.debug(TAG, "resetWaitingForConnectionTimeout");
        if (state != ConnectionState.WAITING_FOR_APP_CONNECTION) {
            throw new IllegalStateException("resetWaitingForConnectionTimeout can only be called in WAITING_FOR_APP_CONNECTION state, state=" + state);
        }
        handler.removeCallbacks(waitTimeoutRunnable);
        handler.postDelayed(waitTimeoutRunnable, WAIT_FOR_CONNECTION_TIMEOUT_MS);
    }

    /**
     * Runs on the handler after a disconnect callback. It dismisses any open dialog, tears
     * everything down and immediately waits again for the same peer, so a dropped link gets
     * another two-minute window.
     */
    private void onPeerDisconnected() {
        AppLog.debug(TAG, "onDisconnected: state=" + state);
        // A disconnect can arrive after a stop has already reset the service; there is no peer to
        // restart then.
        if (state == ConnectionState.UNINITIALIZED) {
            return; //might receive late disconnection but can ignore that...
        }

        if (disconnectDialog != null) {
            disconnectDialog.dismiss();
            disconnectDialog = null;
        }

        // restart waiting for the same peer
        String peerAddress = activePeer.address;
        stopAndResetServices();
        startPeerConnection(peerAddress);
    }

    /**
     * Services must stop first: stopConnection acts only in APP_DISCONNECTED or
     * WAITING_FOR_APP_CONNECTION, and stopAppServices moves APP_CONNECTED to APP_DISCONNECTED.
     */
    private void stopAndResetServices() {
        // stop the app services and then the connection
        stopAppServices();
        stopConnection();
    }

    /**
     * Ends any connection or wait and returns the service to UNINITIALIZED. From APP_CONNECTED or
     * UNINITIALIZED it only logs and returns.
     */
    private void stopConnection() {
        AppLog.debug(TAG, "stop, state=" + state);
        if (state != ConnectionState.APP_DISCONNECTED && state != ConnectionState.WAITING_FOR_APP_CONNECTION) {
            AppLog.error(TAG, "stop: skipping, invalid state");
            return;
        }

        // in case the wait for connection timeout is still pending
        handler.removeCallbacks(waitTimeoutRunnable);

        // In APP_DISCONNECTED the lock was already released by startAppServices; releasing it
        // again would fail.
        if (state == ConnectionState.WAITING_FOR_APP_CONNECTION) {
            releaseWakeLock();
        }

        state = ConnectionState.UNINITIALIZED;
        activePeer = null;

        // Only the ConnectivityService is stopped and unregistered here; the RMI server and
        // DialogLockService stay registered until the next startPeerConnection registers them
        // again.
        ConnectivityService connectivityService = serviceManager.get(ConnectivityService.class);
        if (connectivityService != null) {
            connectivityService.stop();
            serviceManager.unregister(ConnectivityService.class);
        }
        AppLog.debug(TAG, "stop, stopped.");
    }

    /**
     * Stops app services first if connected, because destroyService's stopConnection accepts only
     * the waiting or disconnected states; the foreground notification is removed last.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLog.debug(TAG, "onDestroy");

        if (state == ConnectionState.APP_CONNECTED) {
            stopAppServices();
        }
        // whether waiting for connection or not, destroy the service fully.
        destroyService();
        disableForeground();
        AppLog.debug(TAG, "onDestroy finised.");
    }

    private void destroyService() {
        AppLog.debug(TAG, "destroy");
        // The receiver and factories from onCreate are released in every state; only a started
        // connection needs stopping.
        if (state == ConnectionState.UNINITIALIZED) {
            AppLog.debug(TAG, "destroy: not in initialized state");
        } else {
            stopConnection();
        }

        unregisterReceiver(closeButtonReceiver);
        // Clear the RFCOMM factories
        SwigFactory.registerFactory_BluetoothRFCOMMAcceptorOsapi(null);
        SwigFactory.registerFactory_BluetoothRFCOMMSocketOsapi(null);

        AppLog.debug(TAG, "destroy - finished.");
    }

    /**
     * A null intent means the system restarted the service after killing it. Any action other than
     * stop or wait only refreshes the notification.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppLog.debug(TAG, "onStartCommand " + (intent != null ? "action=" + intent.getAction() : "Recovering from unexpected termination"));

        // Called on every start command, so each startForegroundService request is followed by
        // startForeground.
        enableOrUpdateForeground();

        boolean stop = intent != null && ACTION_STOP.equals(intent.getAction());
        String startingWithPeerBluetoothAddress = (intent != null && ACTION_WAIT_FOR_CONNECTION.equals(intent.getAction())) ?
                intent.getStringExtra(EXTRA_PEER_BT_ADDRESS) :
                null;

        // if service was killed and restarted
        if (intent == null) {
            // Resumes with the first bonded device that is connected and known to PeerStore; if
            // there is none, the service stops.
            BluetoothDevice connectedDevice = getConnectedBluetoothDevice(this);
            if (connectedDevice != null) {
                AppLog.debug(TAG, "onStartCommand: Bluetooth connected after crash, starting");
                startingWithPeerBluetoothAddress = connectedDevice.getAddress();
            } else {
                AppLog.debug(TAG, "onStartCommand: Bluetooth not connected, stopping self");
                stop = true;
            }
        }
        if (stop) {
            AppLog.debug(TAG, "onStartCommand: stopping");
            stopSelf();
        } else if (startingWithPeerBluetoothAddress != null) {
            startPeerConnection(startingWithPeerBluetoothAddress);
        }

        // START_STICKY asks the system to recreate the service after it is killed, delivering the
        // null intent handled above.
        return START_STICKY;
    }

    /**
     * Each create call returns a new RfcommAcceptor or RfcommSocket; the KVStore argument is not
     * used.
     */
    private void registerSwigFactories() {
        acceptorFactory = new SwigFactory.ISwigFactory_BluetoothRFCOMMAcceptorOsapi() {
            @Override
            public IOsapiAcceptor create(KVStore kvStore) {
                return new RfcommAcceptor();
            }
        };

        SwigFactory.registerFactory_BluetoothRFCOMMAcceptorOsapi(acceptorFactory);

        socketFactory = new SwigFactory.ISwigFactory_BluetoothRFCOMMSocketOsapi() {
            @Override
            public IOsapiSocket create(KVStore kvStore) {
                return new RfcommSocket();
            }
        };
        SwigFactory.registerFactory_BluetoothRFCOMMSocketOsapi(socketFactory);
    }

    /**
     * Returns a new binder on each bind, not the instance registered in the locator; both read the
     * same service fields.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }


    /**
     * Builds the foreground notification from the current state and peer. On API 26 and later the
     * channel is created on every build; the system keeps one channel per id.
     */
    private Notification buildNotification() {
        Intent disconnectIntent = new Intent(ACTION_DISCONNECT);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, disconnectIntent, 0);

        // Example: while waiting for a peer named Laptop, the text is the "connecting to" string
        // followed by " Laptop"; with no active peer, only the string is shown.
        String title = getString( state == ConnectionState.APP_CONNECTED ? R.string.connected_to : R.string.connecting_to);
        if (activePeer != null)
        {
            title += " " + activePeer.name;
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getString(R.string.app_name);
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    channelName, NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(title);

        if (DeviceCapabilities.showDisconnectAction()) {
            builder.addAction(android.R.drawable.ic_delete, getString(R.string.disconnect_btn), pendingIntent);
        }

        // block of code needed for setting the intent if the user clicks on the notification bar
        // that depends if we are launching AVSource Session Settings Activity or the regular MainActivity
        boolean control_avsource = (Settings.System.getInt(
                getContentResolver(), "taldevo_bluephone_control_avsession", 0) == 1);
        Intent intentFromSource;
        if (control_avsource )
        {
            intentFromSource = new Intent(this, AVSourceSessionSettingsActivity.class);
        }
        else
        {
            intentFromSource = new Intent(this, MainActivity.class);
        }
        // Brings an existing activity instance to the front instead of stacking a new copy.
        intentFromSource.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent pending = PendingIntent.getActivity(this, 0, intentFromSource, 0);
        builder.setContentIntent(pending);

        return builder.build();
    }

    /**
     * Starts the foreground notification the first time and replaces it under the same id
     * afterwards; onCreate, onStartCommand, startPeerConnection and startAppServices call it to
     * keep the text current.
     */
    private void enableOrUpdateForeground() {
        AppLog.debug(TAG, "enableOrUpdateForeground: mForegroundService=" + foregroundStarted + ", state=" + state);
        Notification notification = buildNotification();

        if (foregroundStarted) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.notify(NOTIFICATION_ID, notification);
        } else {
            foregroundStarted = true;
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    /**
     * Removes the notification along with foreground status and resets the flag, so a later call
     * would call startForeground again.
     */
    private void disableForeground() {
        AppLog.debug(TAG, "disableForeground");
        foregroundStarted = false;
        stopForeground(true);
    }

    /**
     * Does nothing without an active peer. Otherwise it reloads the stored peer and either
     * disconnects at once or, when that peer asks for confirmation, opens the confirmation
     * activity.
     */
    private void disconnectWithDialog()
    {
        if(activePeer == null || activePeer.address == null)
        {
            AppLog.debug(TAG, "DisconnectFromPcWithDialog() Already disconnected");
            return;
        }
        PeerStore.PeerInfo peerStoreInfo = getPeerInfo(getApplicationContext(), activePeer.address);
        AppLog.debug(TAG, "DisconnectFromPcWithDialog() - Peer info says that showDisconnectConfirmationDialog is " + peerStoreInfo.showDisconnectConfirmationDialog);

        if(!peerStoreInfo.showDisconnectConfirmationDialog)
        {
            disconnectPeer();
        }
        else
        {
            ActivityLauncher.launch(this, DisconnectionConfirmationDialogActivity.class);
        }
    }

    /**
     * Drops the link, stops app services and then broadcasts the resulting state; after a
     * connected session that is APP_DISCONNECTED, so EXTRA_CONNECTED is false.
     */
    private void disconnectPeer()
    {
        if (serviceManager.get(ConnectivityService.class) != null) {
            serviceManager.get(ConnectivityService.class).disconnect();
        }
        stopAppServices();
        broadcastConnectionState(state);
    }

    /**
     * Unlike startForPeer, this always uses startService, even on API 26 and later.
     */
    public static void waitForConnection(Context context, BluetoothDevice device) {
        Intent intent = new Intent(context, MainService.class);
        intent.setAction(ACTION_WAIT_FOR_CONNECTION);
        intent.putExtra(EXTRA_PEER_BT_ADDRESS, device.getAddress());
        context.startService(intent);
    }

    /**
     * Loads a fresh PeerStore on each call; true when the device's address is stored.
     */
    public static boolean isKnownPeer(Context context, BluetoothDevice device) {
        PeerStore peerStore = new PeerStore(context);
        peerStore.load();
        return peerStore.getPeer(device.getAddress()) != null;
    }

    public static BluetoothDevice getConnectedBluetoothDevice(Context context) {
        return findConnectedPeer(context, null);
    }

    public static boolean isPeerConnected(Context context, String address) {
        return findConnectedPeer(context, address) != null;
    }

    // returns a bonded, connected and known peer device, matching the given address if there is one
    private static BluetoothDevice findConnectedPeer(Context context, String address) {
        if (BluetoothAdapter.getDefaultAdapter() == null) {
            return null;
        }
        PeerStore peerStore = new PeerStore(context);
        peerStore.load();
        // With a null address, the first match in the bonded-device iteration order wins;
        // addresses are compared ignoring case.
        for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
            boolean connected = device.isConnected();
            boolean known = peerStore.getPeer(device.getAddress()) != null;
            if (connected && known && (address == null || address.equalsIgnoreCase(device.getAddress()))) {
                return device;
            }
        }
        return null;
    }

    /**
     * On API 26 and later it uses startForegroundService; onCreate and onStartCommand then meet
     * the startForeground requirement through enableOrUpdateForeground.
     */
    static void startForPeer(Context context, BluetoothDevice device) {
        AppLog.debug(TAG, "starting service with address=" + device.getAddress());
        Intent intent = new Intent(context, MainService.class);
        intent.setAction(ACTION_WAIT_FOR_CONNECTION);
        intent.putExtra(EXTRA_PEER_BT_ADDRESS, device.getAddress());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Even a stop goes through startForegroundService on API 26 and later, so a service that was
     * not running is created, enters the foreground and then stops itself; the state broadcast
     * carries no EXTRA_CONNECTED.
     */
    static void requestStop(Context context) {
        AppLog.debug(TAG, "stopping service");
        Intent intent = new Intent(context, MainService.class).setAction(ACTION_STOP);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
        context.sendBroadcast(new Intent(ACTION_CONNECTION_STATE_CHANGED));
    }

    /**
     * Loads the store from scratch on every call and returns the stored record for the address.
     */
    public static PeerStore.PeerInfo getPeerInfo(Context context, String address) {
        PeerStore peerStore = new PeerStore(context);
        peerStore.load();
        return peerStore.getPeer(address);
    }

    /**
     * Client interface over the service's fields. disconnect is posted to the handler, while
     * showDisconnectDialog and the getters run on the caller's thread.
     */
    class LocalBinder extends Binder {
        public BeamingService getBeamingService() {
            return serviceManager.get(BeamingService.class);
        }

        public void showDisconnectDialog() {
            disconnectWithDialog();
        }

        public void disconnect() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    AppLog.debug(TAG, "invoking disconnection");
                    disconnectPeer();
                }
            });
        }

        public String getPeerName()
        {
            // The name and address are exposed only while APP_CONNECTED; during waiting they
            // return null even though activePeer is set.
            return isAppConnected() ? activePeer.name : null;

        }

        public String getPeerAddress()
        {
            return isAppConnected() ? activePeer.address : null;
        }

        public boolean isServiceActive()
        {
            // True while waiting, connected or disconnected; false only in UNINITIALIZED.
            return state != ConnectionState.UNINITIALIZED;
        }

        public boolean isAppConnected()
        {
            return state == ConnectionState.APP_CONNECTED;
        }
    }

    /**
     * Stops the service by sending ACTION_STOP through plain startService.
     */
    public static class CloseButtonListener extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Intent serviceIntent = new Intent(context, MainService.class);
            serviceIntent.setAction(ACTION_STOP);
            context.startService(serviceIntent);
        }
    }

    /**
     * APP_DISCONNECTED is usually brief: stopAndResetServices moves on to UNINITIALIZED right
     * away, but disconnectPeer leaves the service in it until the next start request.
     */
    private enum ConnectionState {
        UNINITIALIZED,
        WAITING_FOR_APP_CONNECTION,
        APP_CONNECTED,
        APP_DISCONNECTED
    }

    // ####################################################//
    //                     Beaming                         //
    // ####################################################//
    private class BeamingStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any other action is ignored.
            String action = intent.getAction();
            AppLog.debug(TAG, "BeamingStateReceiver onReceive. Action = " + action);
            if ("com.taldevo.bluephone.action.BEAMING_SINK_CONNECTED".equals(action)) {
                onBeamingStarted();
            } else if ("com.taldevo.bluephone.action.BEAMING_SINK_DISCONNECTED".equals(action) || "com.taldevo.bluephone.action.BEAMING_SOURCE_DISCONNECTED".equals(action)) {
                onBeamingStopped();
            }
        }

    }

    /**
     * Turns on sharing, and opening of shared files when file sharing is enabled. It also asks for
     * overlay permission if needed and may prompt about the pointer speed.
     */
    private void onBeamingStarted() {
        beamingActive = true;
        serviceManager.get(SharingManager.class).setShareEnabled(true);

        if(DeviceCapabilities.isFileSharingEnabled()){
            serviceManager.get(SharingManager.class).enableOpen(true);
        }

        if (DeviceCapabilities.hasDialer())
        {
            //currently there are no Dialer specific stuff we need on beaming started
        }

        if (isKeyboardConfigRequired() && beamingActive) {
            ActivityLauncher.launch(getApplicationContext(), KeyboardCfgDialogActivity.class);
        }

        PermissionUtils.requestOverlayPermissionIfNeeded(getApplicationContext());
        // Launch dialog to prompt for adjustment of mouse pointer speed when beaming started
        try {
            // Without a default value this throws when the setting is absent, so no dialog opens;
            // a value such as 3 or -2 opens the adjustment dialog, and 0 does not.
            int pointerSpeed = Settings.System.getInt(getContentResolver(), "pointer_speed");
            AppLog.debug(TAG, "onBeamingStarted - the value of pointer_speed from system settings is: " + pointerSpeed);

            // Launching dialog only in case the android mouse pointer speed settings value <> 0
            if (pointerSpeed != 0) {
                ActivityLauncher.launch(this, BeamingAdjustMousePointerDialogActivity.class);
            }
        } catch (Settings.SettingNotFoundException e) {
            AppLog.error(TAG, "onBeamingStarted - couldn't get the value of pointer_speed from system settings");
        }
    }

    /**
     * Returns false, so onBeamingStarted does not open the keyboard configuration dialog.
     */
    public boolean isKeyboardConfigRequired() {
        return false;
    }

    /**
     * Reverses onBeamingStarted's sharing changes; no dialogs are involved.
     */
    private void onBeamingStopped() {
        beamingActive = false;
        serviceManager.get(SharingManager.class).setShareEnabled(false);

        if(DeviceCapabilities.isFileSharingEnabled()){
            serviceManager.get(SharingManager.class).enableOpen(false);
        }

        if (DeviceCapabilities.hasDialer())
        {
            //currently there are no Dialer specific stuff we need on beaming stopped
        }
    }
}
