/*
 * Runs the phone side of a screen-beaming session around a native SourceServer built from the link
 * and the session key, and maps that server's signals to Android actions: accessibility global
 * actions, clipboard swaps, Bluetooth SCO audio, rotation locks, keyguard dismissal and HID
 * connection. start() prepares the video source, encoder and input factories, builds and starts
 * the server once, then registers the beaming-request and screen-state receivers. Connect and
 * disconnect signals are posted to the Handler made in the constructor, where peerConnected, the
 * dialog lock, the fast mouse client and the screen-awake timer change together. stop() undoes
 * this: it restores audio, waits up to 10 seconds for the server to stop, deletes it, ends any
 * open peer session and quits the video thread.
 */
package com.taldevo.bluephone;

import android.accessibilityservice.AccessibilityService;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.InputDevice;
import android.view.InputEvent;

import com.taldevo.AppLog;
import com.taldevo.locator.ServiceLocator;
import com.taldevo.services.DialogLockService;
import com.taldevo.services.analytics.AnalyticsService;
import com.taldevo.source.AssistantController;
import com.taldevo.source.FastMouseClient;
import com.taldevo.source.MouseAddress;
import com.taldevo.source.VideoEncoder;
import com.taldevo.source.VideoSource;
import com.taldevo.utils.BeamingUtils;
import com.taldevo.utils.ContextUtils;
import com.taldevo.utils.DeviceUtils;
import com.taldevo.utils.OverlayPermissions;

import com.taldevo.swig.avstack.AVConfiguration;
import com.taldevo.swig.avstack.IBandwidthManager;
import com.taldevo.swig.avstack.IVideoEncoder;
import com.taldevo.swig.avstack.IVideoSource;
import com.taldevo.swig.avstack.VideoFormat;
import com.taldevo.swig.common.AddressCallback;
import com.taldevo.swig.common.BoolCallback;
import com.taldevo.swig.common.BoolRequestCallback;
import com.taldevo.swig.common.ErrorCodeCallback;
import com.taldevo.swig.common.IntCallbackFunction;
import com.taldevo.swig.common.KVStore;
import com.taldevo.swig.common.SourceServerErrors;
import com.taldevo.swig.common.SwigFactory;
import com.taldevo.swig.common.UintCallback;
import com.taldevo.swig.common.VoidCallback;
import com.taldevo.swig.common.WStringCallback;
import com.taldevo.swig.common.error_code;
import com.taldevo.swig.connectivity.ISourceService;
import com.taldevo.swig.connectivity.SourceServer;
import com.taldevo.swig.input.IInputTarget;
import com.taldevo.swig.input.InputFormat;
import com.taldevo.swig.services.AndroidErrorCallback;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Fields carry no synchronization: peer state is changed inside runnables posted to handler, while
 * start() and stop() change fields on whatever thread calls them, and the receivers read
 * sourceServer into a local before use.
 */
public class BeamingService {
    private static final String LOG_TAG = "BeamingService";
    private static final String LINK_TYPE_KEY = "linkType";
    @SuppressWarnings("MemberCanBePrivate")
    public static final String ACTION_BEAMING_SINK_CONNECTED = "com.taldevo.bluephone.action.BEAMING_SINK_CONNECTED";
    @SuppressWarnings("MemberCanBePrivate")
    public static final String ACTION_BEAMING_SINK_DISCONNECTED = "com.taldevo.bluephone.action.BEAMING_SINK_DISCONNECTED";
    @SuppressWarnings("MemberCanBePrivate")
    public static final String ACTION_BEAMING_SOURCE_DISCONNECTED = "com.taldevo.bluephone.action.BEAMING_SOURCE_DISCONNECTED";
    private static final int DEFAULT_PORT = 8989;

    private final Context appContext;
    private final KeyguardManager keyguardManager;
    /**
     * Created in prepareServices on API 24 and up, and handed out unchanged by inputTargetFactory
     * on every create call.
     */
    private AccessibilityInputTarget inputInjectionTarget;
    private SwigFactory.ISwigFactory_InputInjectionTarget inputTargetFactory;
    /**
     * Set true as the last step of start() and false as the last step of stop(); it makes repeated
     * start or stop calls return early and makes the HID callbacks do nothing once the service is
     * down.
     */
    private boolean running = false;
    /**
     * True from the first handlePeerStarted runnable until endPeerSession; isBeaming, the
     * keep-awake timer and the delayed message all check it.
     */
    private boolean peerConnected;
    private SourceServer sourceServer;
    private FastMouseClient fastMouse;
    private AudioManager audioManager;
    private ClipboardManager clipboardManager;
    /**
     * Clipboard content saved when the sink sets a clip and put back on the restore event. If the
     * sink sets twice before a restore, the second set saves the sink's first clip, since that is
     * then the primary clip.
     */
    private ClipData savedClip;
    private SharedPreferences preferences;
    /**
     * Captured in start() before the SCO receiver is registered, and written back with
     * wasSpeakerphoneOn in stop() so the phone leaves beaming in its earlier audio routing.
     */
    private int previousAudioMode;
    private boolean wasSpeakerphoneOn;
    private BroadcastReceiver scoReceiver;

    /**
     * Built with the no-argument Handler constructor, so it binds to the Looper of the thread that
     * constructs this service; that thread must have a Looper or construction throws.
     */
    private Handler handler;
    /**
     * Shares handler's looper, so the delayed screen-awake release runs on the same thread as the
     * posted peer start and stop runnables and cannot interleave with them.
     */
    private BeamingMessageHandler messageHandler;
    /**
     * Time of the last touch reported to the sink; starting it at construction means a touch
     * within one second of construction is not reported.
     */
    private long lastActivityTime;

    private BroadcastReceiver screenStateReceiver;

    /**
     * Copied into a direct ByteBuffer when the server is built; a null key would fail in start()
     * at sessionKey.length.
     */
    private byte[] sessionKey;
    /**
     * Pairs each acquire of the DialogLockService lock with one release: unblockDialogs releases
     * only when this is set, so repeated unlocks or session ends do not release twice.
     */
    private boolean dialogsBlocked;
    /**
     * Keeps the lock-screen analytics event to one report per instance of this service.
     */
    private boolean smartLockReported;
    private SwigFactory.ISwigFactory_VideoEncoder videoEncoderFactory;
    private SwigFactory.ISwigFactory_VideoSource videoSourceFactory;
    private VideoSource videoSource;
    private VideoEncoder videoEncoder;
    private HandlerThread videoThread;
    /**
     * Read from preferences in the constructor and rewritten by setVideoPipelineType; start()
     * passes it to each newly built server.
     */
    private String videoPipelineType;
    private AssistantController sourceController;

    static {
        // Loads the native library when the class is first initialised, before any SWIG-backed
        // type here is used.
        System.loadLibrary("core");
    }

    /**
     * key must not be null; it is stored as given and read in start().
     */
    public BeamingService(Context context, byte[] key) {
        appContext = context;

        handler = new Handler();
        messageHandler = new BeamingMessageHandler(handler.getLooper());
        audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
        clipboardManager = (ClipboardManager) appContext.getSystemService(Context.CLIPBOARD_SERVICE);

        preferences = appContext.getSharedPreferences(LOG_TAG, Context.MODE_PRIVATE);
        // The stored choice wins; with none stored, the default depends on the device: without
        // generic TCP support it is the legacy generic TCP type, otherwise the plain generic TCP
        // type.
        videoPipelineType = preferences.getString(
                AVConfiguration.getVIDEO_PIPELINE_TYPE(),
                !DeviceCapabilities.isGenericTcpSupported() ? AVConfiguration.getVIDEO_PIPELINE_TYPE_GENERIC_TCP_LEGACY() :
                        AVConfiguration.getVIDEO_PIPELINE_TYPE_GENERIC_TCP()
        );

        lastActivityTime = System.currentTimeMillis();
        sessionKey = key;

        keyguardManager = (KeyguardManager) appContext.getSystemService(Context.KEYGUARD_SERVICE);
    }

    String getVideoPipelineType() {
        return videoPipelineType;
    }

    /**
     * Needs a live server, that is after start() and before stop(); otherwise it throws
     * IllegalStateException and nothing is stored. The type is saved before the server is told, so
     * it is kept for later starts even if the server reports an error, and the callback only logs.
     */
    void setVideoPipelineType(final String pipelineType) {
        if (sourceServer != null) {
            videoPipelineType = pipelineType;
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(AVConfiguration.getVIDEO_PIPELINE_TYPE(), pipelineType);
            // commit() writes to disk synchronously on the calling thread, so the value is
            // persisted when this method returns.
            editor.commit();

            sourceServer.setVideoPipelineType(pipelineType, new ErrorCodeCallback() {
                @Override
                public void call(error_code errorCode) {
                    AppLog.debug(LOG_TAG, "setVideoPipelineType() video pipeline type changed to: "
                            + pipelineType + ".");
                }
            });
        } else {
            throw new IllegalStateException("no source server.");
        }
    }

    /**
     * Reached from both the connected and the resumed signal. Posting to handler orders it with
     * handlePeerStopped, and the peerConnected check makes a second start without a stop in
     * between do nothing.
     */
    private void handlePeerStarted(final String peerAddress) {
        AppLog.debug(LOG_TAG, "handleOnPeerStarted");

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!peerConnected) {
                    // Runs before the flag is set; if the peer address cannot be resolved the
                    // error is only logged and the session still counts as connected.
                    BeamingService.this.connectFastMouse(peerAddress);
    
                    peerConnected = true;
    
                    // If the phone is locked when beaming begins, system dialogs are held off
                    // until endPeerSession or until updateLockState sees the device unlocked, both
                    // of which call unblockDialogs.
                    if (keyguardManager.inKeyguardRestrictedInputMode()) {
                        AppLog.debug(LOG_TAG, "handleOnPeerStarted: " +
                                "beaming started while keyguard is locked, blocking dialogs");
                        BeamingService.this.blockDialogs();
                    }
    
                    appContext.sendBroadcast(new Intent(ACTION_BEAMING_SINK_CONNECTED),
                            ContextUtils.getBroadcastPermission(appContext));
                    sourceController.setBeaming(true);
                }
            }
        });
    }
    
    /**
     * Reached from both the disconnected and the paused signal; the peerConnected check makes
     * repeated stop signals do nothing after the first.
     */
    private void handlePeerStopped() {
        AppLog.debug(LOG_TAG, "handleOnPeerStopped");
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (peerConnected) {
                    endPeerSession();
                    sourceController.unlockRotation();
                    sourceController.setBeaming(false);
                }
            }
        });
    }

    /** Releases what a connected sink's session holds and announces that the sink is gone. */
    private void endPeerSession() {
        // Shared by the handlePeerStopped runnable on handler and by stop() on the caller's
        // thread; clearing the flag first makes a stop runnable posted later find nothing to do.
        peerConnected = false;
        unblockDialogs();
        disconnectFastMouse();
        appContext.sendBroadcast(new Intent(ACTION_BEAMING_SINK_DISCONNECTED),
                ContextUtils.getBroadcastPermission(appContext));
        // Drops any pending delayed release, since the screen-awake hold is released directly on
        // the next line.
        messageHandler.removeMessages(BeamingConstants.STOP_DELAYED_MESSAGE);
        sourceController.releaseScreenAwake();
    }

    /**
     * Blocks the calling thread for up to 2000 ms while the disconnect runs on handler, then
     * reports exactly once through callback. When the service is not running or no HID service is
     * registered, the latch opens at once with the default no-error result; on timeout the result
     * is FailedHidDisconnectionTimeout. If the wait is interrupted, callback is not called.
     */
    private void disconnectHid(final ErrorCodeCallback callback) {
        final CountDownLatch latch = new CountDownLatch(1);
        // Written from the HID callbacks on handler and read by the waiting thread, hence an
        // AtomicInteger; it starts at the no-error value so the early exits report success.
        final AtomicInteger result = new AtomicInteger(new error_code().value());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!running) {
                    latch.countDown();
                    return;
                }
    
                HidDeviceService hid = ServiceLocator.getInstance().get(HidDeviceService.class);
                if (hid == null) {
                    latch.countDown();
                    return;
                }

                // The callbacks are delivered on handler, the same thread as this runnable, and
                // each opens the latch once.
                hid.disconnect(new HidDeviceService.DisconnectCallback() {
                    @Override
                    public void onSuccess() {
                        result.set(new error_code().value());
                        latch.countDown();
                    }

                    @Override
                    public void onFailure(int reason) {
                        result.set(SourceServerErrors.ErrorCode.FailedDisconnectingHid.swigValue());
                        latch.countDown();
                    }
                }, handler);
            }
        });

        try {
            // await returns false on timeout; the timeout code then replaces whatever result was
            // set.
            if (!latch.await(2000L, TimeUnit.MILLISECONDS)) {
                result.set(SourceServerErrors.ErrorCode.FailedHidDisconnectionTimeout.swigValue());
            }
            final int resultCode = result.get();
            error_code noError = new error_code();
            final error_code hidDisconnectionResult;
            // Nonzero codes are turned back into an error_code through SourceServerErrors; zero
            // maps to a fresh no-error value.
            if (resultCode != noError.value()) {
                hidDisconnectionResult = SourceServerErrors.getErrorCode(resultCode);
            } else {
                hidDisconnectionResult = noError;
            }
            callback.call(hidDisconnectionResult);
        } catch (InterruptedException e) {
            AppLog.error(LOG_TAG, "latch wait interrupted.", e);
        }
    }

    /**
     * Triggered when the server reports a new session; from then on hidStateListener forwards each
     * HID state change to the server.
     */
    private void requestHidConnection() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!running) {
                    return;
                }
                HidDeviceService hid = ServiceLocator.getInstance().get(HidDeviceService.class);
                if (hid == null) {
                    return;
                }
                hid.connect(hidStateListener, handler);
            }
        });
    }

    /**
     * Each call restarts the timer, so only the latest timeout counts; for example, 30 seconds
     * becomes a 30000 ms delay, after which handleMessage releases the screen-awake hold if the
     * peer is still connected. With no peer connected the call does nothing.
     */
    private void keepDeviceAwake(final int timeInSeconds) {
        AppLog.debug(LOG_TAG, "handleOnPeerStopped");
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (peerConnected) {
                    sourceController.keepScreenAwake();
                    // stop timer if running.
                    messageHandler.removeMessages(BeamingConstants.STOP_DELAYED_MESSAGE);
                    messageHandler.sendMessageDelayed(
                            messageHandler.obtainMessage(BeamingConstants.STOP_DELAYED_MESSAGE),
                            timeInSeconds * 1000);
                }
            }
        });
    }

    /**
     * Maps each HID state to the native enum value and forwards it; a state not listed in the
     * switch is reported as 0.
     */
    private HidDeviceService.ConnectionStateListener hidStateListener = new HidDeviceService.ConnectionStateListener() {
        @Override
        public void onConnectionStateChanged(HidDeviceService.ConnectionState state) {
            AppLog.debug(LOG_TAG, "onConnectionStateChanged our hid device is "
                            + state);
            if (!running) {
                return; // we're no more.
            }
            int connectionState = 0;
            switch (state) {
                case CONNECTING:
                    connectionState = ISourceService.HidConnectionState.HID_CONNECTING.swigValue();
                    break;
                case CONNECTED:
                    connectionState = ISourceService.HidConnectionState.HID_CONNECTED.swigValue();
                    break;
                case DISCONNECTING:
                    connectionState = ISourceService.HidConnectionState.HID_DISCONNECTING.swigValue();
                    break;
                case DISCONNECTED:
                    connectionState = ISourceService.HidConnectionState.HID_DISCONNECTED.swigValue();
                    break;
                default:
                    break;
            }
            sourceServer.onHidConnectionStateChanged(connectionState);
        }
    };

    /**
     * Returns early while running. prepareServices runs on every start, but the server is built
     * only when none exists; stop() clears it, so each start after a stop builds a fresh server
     * with fresh signal connections.
     */
    public void start() {
        AppLog.debug(LOG_TAG, "start() started=" + running);

        if (running) {
            return;
        }

        prepareServices();

        if (sourceServer == null) {
            LinkService linkService = ServiceLocator.getInstance().get(LinkService.class);
            // The second argument is true exactly when generic TCP is not supported, the same test
            // that picks the legacy default pipeline.
            sourceServer = new SourceServer(linkService.getLink(), !DeviceCapabilities.isGenericTcpSupported());
            // put() copies the key in and advances the position; the length is passed to setKey
            // separately.
            ByteBuffer byteBuffer = ByteBuffer.allocateDirect(sessionKey.length);
            byteBuffer.put(sessionKey);

            if (DeviceCapabilities.isUibcSupported()) {
                sourceServer.setUibcEnabled(true);
            }

            sourceServer.setKey(byteBuffer, sessionKey.length);

            sourceServer.setVideoPipelineType(videoPipelineType, new ErrorCodeCallback() {
                @Override
                public void call(error_code errorCode) {
                    AppLog.debug(LOG_TAG, "start() video pipeline type changed to: "
                            + videoPipelineType + ".");
                }
            });

            // Devices without hardware keys are flagged so the sink can offer software home, back
            // and power keys, which arrive below as sink events.
            sourceServer.setSourceProperties(DeviceUtils.hasHardwareKeys(appContext)
                    ? ISourceService.Properties.PROP_NONE
                    : ISourceService.Properties.PROP_HAS_SOFTWARE_KEYS);

            // Dispatches sink events by comparing the raw value with each enum's swigValue; values
            // matching none of these are ignored.
            sourceServer.getOnSinkEvent().connect(new UintCallback() {
                @Override
                public void call(long event) {
                    if (event == ISourceService.SinkEvent.SOFTWARE_KEY_HOME.swigValue()) {
                        // Home tries the accessibility action first and falls back to
                        // BeamingUtils.goHome when accessibility actions are off or the dispatch
                        // fails; back and power below have no fallback.
                        if (!DeviceCapabilities.useAccessibilityActions() ||
                                !performGlobalAction(AccessibilityService.GLOBAL_ACTION_HOME)) {
                            BeamingUtils.goHome(appContext);
                        }
                    }
                    else if (event == ISourceService.SinkEvent.SOFTWARE_KEY_BACK.swigValue()) {
                        if (DeviceCapabilities.useAccessibilityActions()) {
                            performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK);
                        }
                    }
                    else if (event == ISourceService.SinkEvent.SOFTWARE_KEY_POWER.swigValue()) {
                        if (DeviceCapabilities.useAccessibilityActions()) {
                            performGlobalAction(AccessibilityService.GLOBAL_ACTION_POWER_DIALOG);
                        }
                    }
                    else if (event == ISourceService.SinkEvent.SOFTWARE_KEY_LOCK_LANDSCAPE.swigValue() ||
                            event == ISourceService.SinkEvent.SOFTWARE_KEY_LOCK_PORTRAIT.swigValue() ||
                            event == ISourceService.SinkEvent.SOFTWARE_KEY_UNLOCK_ROTATION.swigValue()) {
                        // Rotation keys are converted back to the enum and handled on handler,
                        // where sourceController is changed.
                        handleSinkEvent(ISourceService.SinkEvent.swigToEnum((int) event));
                    }
                    else if (event == ISourceService.SinkEvent.DISMISS_KEYGUARD.swigValue()) {
                        // Needs API 22 or later, since it uses isDeviceLocked; on older versions
                        // the event is ignored. A keyguard that is secure with the device locked
                        // is left in place; a locked but insecure one is dismissed through
                        // DismissKeyguardActivity.
                        KeyguardManager km = BeamingService.this.keyguardManager;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                            AppLog.debug(LOG_TAG, "state: " +
                                    "isKeyguardLocked: " + km.isKeyguardLocked() +
                                    " isDeviceLocked: " + km.isDeviceLocked() +
                                    " isKeyguardSecure: " + km.isKeyguardSecure());
                            // if keyguard isn't locked, why bother...
                            if (km.isKeyguardLocked()) {
                                if (km.isKeyguardSecure() &&
                                        km.isDeviceLocked()) {
                                    AppLog.warn(LOG_TAG, "Skipping dismiss keyguard due to lock state, secured");
                                } else {
                                    // FLAG_ACTIVITY_NEW_TASK is required to start an activity from
                                    // a non-activity context; CLEAR_TASK replaces any earlier
                                    // instance of that task.
                                    Intent intent = new Intent(appContext, DismissKeyguardActivity.class).addFlags
                                            (Intent.FLAG_ACTIVITY_NEW_TASK |
                                                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    appContext.startActivity(intent);
                                }
                            } else {
                                AppLog.warn(LOG_TAG, "Skipping dismiss keyguard, keyguard is not locked");
                            }
                        }
                    }
                }
            });
            sourceServer.getOnSetClipboardEvent().connect(new WStringCallback() {
                @Override
                public void call(String clip) {
                    AppLog.debug(LOG_TAG, "onSetClipboardEvent() data: " + clip);
                    // The current clip is saved only when one exists, so a restore after this set
                    // leaves the sink's text in place if the clipboard was empty.
                    if (clipboardManager.hasPrimaryClip()) {
                        savedClip = clipboardManager.getPrimaryClip();
                    }
                    ClipData clipData = ClipData.newPlainText("BluePhone", clip);
                    clipboardManager.setPrimaryClip(clipData);
                }
            });
            sourceServer.getOnRestoreClipboardEvent().connect(new VoidCallback() {
                @Override
                public void call() {
                    AppLog.debug(LOG_TAG, "onRestoreClipboardEvent()");
                    // Clearing savedClip makes a second restore without a new set do nothing.
                    if (savedClip != null) {
                        clipboardManager.setPrimaryClip(savedClip);
                        savedClip = null;
                    }
                }
            });

            // SCO handlers and the SCO receiver are wired only on devices that report SCO support;
            // stop() tests the same capability before undoing them.
            if (DeviceCapabilities.isAudioScoSupported()) {
                previousAudioMode = audioManager.getMode();
                wasSpeakerphoneOn = audioManager.isSpeakerphoneOn();
    
                registerScoReceiver();

                sourceServer.getOnSetAudioScoMode().connect(new BoolCallback() {
                    @Override
                    public void call(boolean onStatus) {
                        setAudioScoMode(onStatus);
                    }
                });
                sourceServer.getOnGetAudioScoMode().connect(new AndroidErrorCallback() {
                    @Override
                    public void call(ErrorCodeCallback callback) {
                        getAudioScoMode(callback);
                    }
                });
                sourceServer.getOnToggleAudioScoMode().connect(new VoidCallback() {
                    @Override
                    public void call() {
                        toggleAudioScoMode();
                    }
                });
            }
            // The boolean goes back to the native caller: true if the accessibility action ran,
            // otherwise whatever BeamingUtils.showRecents returns.
            sourceServer.getOnKeyRecentsEvent().connect(new BoolRequestCallback() {
                @Override
                public boolean call() {
                    if (!DeviceCapabilities.useAccessibilityActions() ||
                            !performGlobalAction(AccessibilityService.GLOBAL_ACTION_RECENTS)) {
                        return BeamingUtils.showRecents(appContext);
                    }
                    return true;
                }
            });
            // Connected and resumed share handlePeerStarted, and disconnected and paused share
            // handlePeerStopped, so a pause ends the peer session exactly as a disconnect does.
            sourceServer.getOnConnected().connect(new AddressCallback() {
                @Override
                public void call(String peerAddress) {
                    handlePeerStarted(peerAddress);
                }
            });
            sourceServer.getOnDisconnected().connect(new ErrorCodeCallback() {
                @Override
                public void call(error_code errorCode) {
                    handlePeerStopped();
                }
            });
            sourceServer.getOnResumed().connect(new AddressCallback() {
                @Override
                public void call(String peerAddress) {
                    handlePeerStarted(peerAddress);
                }
            });
            sourceServer.getOnPaused().connect(new VoidCallback() {
                @Override
                public void call() {
                    handlePeerStopped();
                }
            });
            sourceServer.getOnHidDisconnectionRequest().connect(new AndroidErrorCallback() {
                @Override
                public void call(ErrorCodeCallback callback) {
                    disconnectHid(callback);
                }
            });
            sourceServer.getOnSessionInitiated().connect(new VoidCallback() {
                @Override
                public void call() {
                    requestHidConnection();
                }
            });
            // The callback reports no error right away, before the posted keep-awake work has run
            // or checked peerConnected.
            sourceServer.getOnKeepDeviceAwake().connect(new IntCallbackFunction() {
                @Override
                public void call(int timeout, ErrorCodeCallback callback) {
                    keepDeviceAwake(timeout);
                    callback.call(new error_code());
                }
            });
            sourceServer.start(new ErrorCodeCallback() {
                @Override
                public void call(error_code errorCode) {
                    AppLog.debug(LOG_TAG, "source started: " + errorCode.message());
                }
            });
        }

        // Registered with the broadcast permission from ContextUtils, so only senders holding it
        // reach beamingRequestReceiver; stop() unregisters it.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.taldevo.avstack.action.BEAMING_REQUESTED");
        intentFilter.addAction("com.taldevo.avstack.action.BEAMING_PERMISSION_GRANTED");
        appContext.registerReceiver(beamingRequestReceiver, intentFilter,
                ContextUtils.getBroadcastPermission(appContext), null);

        // Registers the screen receiver and sends the current lock state at once, which needs
        // sourceServer set; that is why it follows the server setup.
        registerScreenReceiver();

        sourceController.addInputListener(inputListener);
        
        // Set last: if any step above throws, running stays false and a later start() tries again.
        running = true;
    }
    
    /**
     * The SCO state is reported through the error-code channel: AudioScoUnsupported when there is
     * no AudioManager or SCO off call is unavailable, otherwise AudioScoOn or AudioScoOff.
     */
    private void getAudioScoMode(ErrorCodeCallback errorCallback) {
        if (audioManager == null) {
            AppLog.error(LOG_TAG, "handleGetAudioScoMode(): mAudioManager not initialized");
            errorCallback.call(SourceServerErrors.getErrorCode(SourceServerErrors.ErrorCode.AudioScoUnsupported.swigValue()));
            return;
        }
        if (!audioManager.isBluetoothScoAvailableOffCall()) {
            AppLog.error(LOG_TAG, "handleGetAudioScoMode(): mAudioManager Sco off call unsupported");
            errorCallback.call(SourceServerErrors.getErrorCode(SourceServerErrors.ErrorCode.AudioScoUnsupported.swigValue()));
            return;
        }

        if (audioManager.isBluetoothScoOn()) {
            AppLog.debug(LOG_TAG, "handleGetAudioScoMode(): sco=On");
            errorCallback.call(SourceServerErrors.getErrorCode(SourceServerErrors.ErrorCode.AudioScoOn.swigValue()));
        } else {
            AppLog.debug(LOG_TAG, "handleGetAudioScoMode(): sco=Off");
            errorCallback.call(SourceServerErrors.getErrorCode(SourceServerErrors.ErrorCode.AudioScoOff.swigValue()));
        }
    }

    /**
     * Acts only on a change: turning on while SCO is already on, or off while it is off, does
     * nothing.
     */
    private void setAudioScoMode(boolean onStatus) {
        AppLog.debug(LOG_TAG, "handleSetAudioScoMode(): enabled=" + onStatus);

        if (audioManager == null) {
            AppLog.error(LOG_TAG, "handleSetAudioScoMode(): mAudioManager not initialized");
            return;
        }
        if (onStatus && !audioManager.isBluetoothScoOn()) {
            AppLog.debug(LOG_TAG, "handleSetAudioScoMode(): set On");
            // Communication mode is set before SCO starts, and on the way off SCO is stopped
            // before mode returns to normal, so each path runs the other's steps in reverse.
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager.setBluetoothScoOn(onStatus);
            audioManager.setSpeakerphoneOn(false);
            audioManager.startBluetoothSco();
            return;
        }

        if (!onStatus && audioManager.isBluetoothScoOn()) {
            AppLog.debug(LOG_TAG, "handleSetAudioScoMode(): set Off");
            audioManager.stopBluetoothSco();
            audioManager.setBluetoothScoOn(onStatus);
            // Turning off sets speakerphone on and normal mode rather than the values saved in
            // start(); stop() writes the saved ones back.
            audioManager.setSpeakerphoneOn(true);
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }
    }

    /**
     * Picks the direction from isBluetoothScoOn and runs the same steps as setAudioScoMode for
     * that direction.
     */
    private void toggleAudioScoMode() {
        AppLog.debug(LOG_TAG, "handleToggleAudioScoMode()");

        if (audioManager == null) {
            AppLog.error(LOG_TAG, "handleToggleAudioScoMode(): mAudioManager not initialized");
            return;
        }

        if (audioManager.isBluetoothScoOn()) {
            AppLog.debug(LOG_TAG, "handleToggleAudioScoMode(): set Off");
            audioManager.stopBluetoothSco();
            audioManager.setBluetoothScoOn(false);
            audioManager.setSpeakerphoneOn(true);
            audioManager.setMode(AudioManager.MODE_NORMAL);
        } else {
            AppLog.debug(LOG_TAG, "handleToggleAudioScoMode(): set On");
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager.setBluetoothScoOn(true);
            audioManager.setSpeakerphoneOn(false);
            audioManager.startBluetoothSco();
        }
    }

    public boolean isBeaming() {
        return peerConnected;
    }

    /**
     * Undoes start() roughly in reverse: rotation and beaming flags, screen receiver, audio,
     * request receiver and input listener first, then the server, the open peer session and the
     * video thread.
     */
    public void stop() {
        AppLog.debug(LOG_TAG, "stop() started=" + running);

        if (!running) {
            return;
        }

        sourceController.unlockRotation();
        sourceController.setBeaming(false);

        unregisterScreenReceiver();

        if (DeviceCapabilities.isAudioScoSupported()) {
            unregisterScoReceiver();

            if (audioManager != null) {
                AppLog.debug(LOG_TAG, "Restoring AudioManager Sco");
                audioManager.stopBluetoothSco();
                audioManager.setBluetoothScoOn(false);
                // Writes back the speakerphone state and audio mode captured in start(), whatever
                // the sink changed since.
                audioManager.setSpeakerphoneOn(wasSpeakerphoneOn);
                audioManager.setMode(previousAudioMode);
            }
        }

        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; the running guard above keeps this to one call per start.
        appContext.unregisterReceiver(beamingRequestReceiver);
        sourceController.removeInputListener(inputListener);

        if (sourceServer != null) {
            // Waits up to 10 seconds for the stop callback; the await result is not checked, so
            // after a timeout the slots are cleared and the server deleted anyway.
            final CountDownLatch latch = new CountDownLatch(1);
            sourceServer.stop(new ErrorCodeCallback() {
                @Override
                public void call(error_code errorCode) {
                    AppLog.debug(LOG_TAG, "source stopped: " + errorCode.message());
                    latch.countDown();
                }
            });

            try {
                latch.await(10, TimeUnit.SECONDS);
                AppLog.debug(LOG_TAG, "stop: finished waiting on source latch");
            } catch (InterruptedException e) {
                AppLog.error(LOG_TAG, "*************************** Critical error: failed to wait for stop ***************************", e);
            }

            // Disconnects the listed signal slots before the native object is deleted.
            sourceServer.getOnSinkEvent().disconnect_all_slots();
            sourceServer.getOnConnected().disconnect_all_slots();
            sourceServer.getOnDisconnected().disconnect_all_slots();
            sourceServer.getOnHidDisconnectionRequest().disconnect_all_slots();
            sourceServer.getOnGetAudioScoMode().disconnect_all_slots();
            sourceServer.getOnSetAudioScoMode().disconnect_all_slots();
            sourceServer.getOnToggleAudioScoMode().disconnect_all_slots();

            sourceServer.delete();
            sourceServer = null;

            // peerConnected is cleared here synchronously, so a handlePeerStopped runnable posted
            // afterwards finds nothing to do; what the session held is released here instead.
            if (peerConnected) {
                endPeerSession();
            }

            // quitSafely lets messages already due run, and join waits until the thread ends, so
            // the video source's looper is gone before the factories are cleared.
            if (videoThread != null) {
                videoThread.quitSafely();
                try {
                    videoThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                videoThread = null;
            }

            // Passing null clears the factories registered in prepareServices.
            SwigFactory.registerFactory_VideoSource(null);
            SwigFactory.registerFactory_VideoEncoder(null);
        }

        running = false;
        AppLog.debug(LOG_TAG, "stop() stopped services");
    }

    /**
     * Reports local touchscreen activity to the sink at most once a second. For example, with
     * lastActivityTime at 0, touches at 400, 1200 and 1900 ms report only at 1200, because 1900
     * minus 1200 is under 1000.
     */
    private AssistantController.SourceInputListener inputListener = new AssistantController.SourceInputListener() {
        @Override
        public void onInputEvent(InputEvent event) {
            SourceServer sourceServer = BeamingService.this.sourceServer;
            if (event.getSource() == InputDevice.SOURCE_TOUCHSCREEN &&
                    sourceServer != null) {
                // send event to sink
                long current = System.currentTimeMillis();
                if (current - BeamingService.this.lastActivityTime >= 1000L) {
                    sourceServer.onLocalUserActivity();
                    // Takes a fresh timestamp rather than current, so the time spent in
                    // onLocalUserActivity counts toward the next interval.
                    BeamingService.this.lastActivityTime = System.currentTimeMillis();
                }
            }
        }
    };

    /**
     * Called only for the three rotation keys; unlock clears the lock, landscape locks landscape,
     * and any other value locks portrait.
     */
    private void handleSinkEvent(final ISourceService.SinkEvent event) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (event == ISourceService.SinkEvent.SOFTWARE_KEY_UNLOCK_ROTATION) {
                    sourceController.unlockRotation();
                } else {
                    sourceController.lockRotation(event == ISourceService.SinkEvent.SOFTWARE_KEY_LOCK_LANDSCAPE
                            ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                            : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            }
        });
    }

    /**
     * Returns null before start() or after stop(), when no server exists.
     */
    IBandwidthManager getBandwidthManager() {
        AppLog.debug(LOG_TAG, "getBandwidthManager()");
        if (sourceServer != null) {
            return sourceServer.getBandwidthManager();
        }
        return null;
    }

    /**
     * Returns false when no accessibility service is registered or when it rejects the action;
     * callers use false to decide whether to fall back.
     */
    private boolean performGlobalAction(int action) {
        AccessibilityListenerService service = ServiceLocator.getInstance().get(AccessibilityListenerService.class);
        if (service != null) {
            AppLog.debug(LOG_TAG, "Dispatching using Accessibility Service, action: " + action);
            if (service.performGlobalAction(action)) {
                AppLog.debug(LOG_TAG, "Dispatch action: succeeded");
                return true;
            } else {
                AppLog.error(LOG_TAG, "Can't dispatch action: failed");
                return false;
            }
        } else {
            AppLog.warn(LOG_TAG, "Can't dispatch action: can't find accessibility service");
            return false;
        }
    }

    /**
     * InetAddress.getByName returns at once for an IP literal but may do a DNS lookup for a host
     * name, and this runs on handler. The new client is handed to videoSource after it connects.
     */
    private void connectFastMouse(final String peerAddress) {
        AppLog.debug(LOG_TAG, "connectFastMouse()");
        try {
            this.fastMouse = new FastMouseClient(new MouseAddress(InetAddress.getByName(peerAddress)));
            this.fastMouse.connect();
            videoSource.setFastMouse(this.fastMouse);
        }
        catch (UnknownHostException e) {
            AppLog.error(LOG_TAG, "Unkown host exception!!!");
        }
    }

    private void disconnectFastMouse() {
        AppLog.debug(LOG_TAG, "disconnectFastMouse");
        // The null check makes a second disconnect, or one after a failed lookup, do nothing.
        if (this.fastMouse != null) {
            this.fastMouse.disconnect();
            fastMouse = null;
        }
    }

    /**
     * Releases the screen-awake hold when the keep-awake delay expires, but only if a peer is
     * still connected and a controller exists; other message codes are ignored.
     */
    private class BeamingMessageHandler extends Handler {
        BeamingMessageHandler(Looper looper) { super(looper); }
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == BeamingConstants.STOP_DELAYED_MESSAGE &&
                    peerConnected &&
                    sourceController != null) {
                BeamingService.this.sourceController.releaseScreenAwake();
            }
        }
    }

    private BroadcastReceiver beamingRequestReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) {
                return;
            }
            // A beaming request asks the sink for user permission only when the overlay permission
            // is missing; UnsupportedOperationException from the check counts as no permission
            // needed.
            if (intent.getAction().equals("com.taldevo.avstack.action.BEAMING_REQUESTED")) {
                boolean permissionRequired;
                try {
                    permissionRequired = !OverlayPermissions.canDrawOverlays(appContext);
                }
                catch (UnsupportedOperationException e) {
                    permissionRequired = false;
                }
                if (permissionRequired) {
                    SourceServer sourceServer = BeamingService.this.sourceServer;
                    if (sourceServer != null) {
                        sourceServer.requestBeamingUserPermission();
                    }
                }
            }
            else if (intent.getAction().equals("com.taldevo.avstack.action.BEAMING_PERMISSION_GRANTED")) {
                // Forwards the grant to the server if one exists; a grant after stop() is dropped.
                SourceServer sourceServer = BeamingService.this.sourceServer;
                if (sourceServer != null) {
                    sourceServer.onBeamingPermissionGranted();
                }
            }
        }
    };

    /**
     * The lock is acquired under LOG_TAG, the same key unblockDialogs releases under.
     */
    private void blockDialogs() {
        this.dialogsBlocked = true;
        ServiceLocator.getInstance().get(DialogLockService.class).acquire(LOG_TAG);
    }
    private void unblockDialogs() {
        if (this.dialogsBlocked) {
            AppLog.debug(LOG_TAG, "unblockDialogs: releasing dialog lock");
            ServiceLocator.getInstance().get(DialogLockService.class).release(LOG_TAG);
            this.dialogsBlocked = false;
        }
    }

    /**
     * Needs sourceServer to be set. On API 22 and up a locked keyguard maps to SECURED when it is
     * secure and the device is locked, else LOCKED; below API 22 a locked keyguard maps to
     * UNKNOWN. An unlocked keyguard maps to UNLOCKED and releases the dialog lock.
     */
    private void updateLockState() {
        KeyguardManager km = keyguardManager;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            AppLog.debug(LOG_TAG, "updateLockState: " + "keyguardLocked=" + km.isKeyguardLocked() +
                    ", deviceLocked=" + km.isDeviceLocked() + ", keyguardSecure=" +
                    km.isKeyguardSecure());
        }

        reportLockScreenState();

        if (km.isKeyguardLocked()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                if (km.isKeyguardSecure() && km.isDeviceLocked()) {
                    sourceServer.setDeviceLockState(
                            ISourceService.DeviceLockState.STATE_SECURED);
                } else {
                    sourceServer.setDeviceLockState(
                            ISourceService.DeviceLockState.STATE_LOCKED);
                }
            } else {
                sourceServer.setDeviceLockState(
                        ISourceService.DeviceLockState.STATE_UNKNOWN);
            }
        } else {
            unblockDialogs();
            sourceServer.setDeviceLockState(
                    ISourceService.DeviceLockState.STATE_UNLOCKED);
        }
    }

    /**
     * On API 22 and up, reports once per instance when the keyguard is locked and secure.
     * configured is true when the device is not locked at that moment; for example, locked
     * keyguard, secure, device not locked gives true.
     */
    private void reportLockScreenState() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (!smartLockReported &&
                    keyguardManager.isKeyguardLocked() &&
                    keyguardManager.isKeyguardSecure()) {
                smartLockReported = true;
                boolean isSmartlock = keyguardManager.isKeyguardSecure() &&
                        !keyguardManager.isDeviceLocked();
                AppLog.debug(LOG_TAG, "reportLockScreenState: smartLockConfigured=" + isSmartlock);
                HashMap<String, String> attributes = new HashMap<>();
                attributes.put("configured", Boolean.toString(isSmartlock));
                AnalyticsService analyticsService =
                        ServiceLocator.getInstance().get(AnalyticsService.class);
                // The event is skipped without error when no analytics service is registered, and
                // smartLockReported stays set either way.
                if (analyticsService != null) {
                    analyticsService.logEvent("lock screen state", attributes);
                }
            }
        }
    }

    private void registerScoReceiver() {
        AppLog.debug(LOG_TAG, "registerScoBroadcastReceiver()");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        // Forwards SCO connection changes to the server; a missing state extra reads as
        // disconnected, and an unknown state is only logged.
        scoReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                AppLog.debug(LOG_TAG, "received ACTION_SCO_AUDIO_STATE_UPDATED");
                // The local copy keeps the null check valid even if stop() clears the field while
                // the broadcast is handled.
                SourceServer sourceServer = BeamingService.this.sourceServer;
                if (sourceServer == null) {
                    return;
                }
                if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(intent.getAction())) {
                    int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
                    if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                        AppLog.debug(LOG_TAG, "Audio SCO state: connected");
                        sourceServer.onAudioScoChanged(ISourceService.ScoConnectionState.SCO_CONNECTED.swigValue());
                    }
                    else if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
                        AppLog.debug(LOG_TAG, "Audio SCO state: disconnected");
                        sourceServer.onAudioScoChanged(ISourceService.ScoConnectionState.SCO_DISCONNECTED.swigValue());
                    }
                    else if (state == AudioManager.SCO_AUDIO_STATE_CONNECTING) {
                        AppLog.debug(LOG_TAG, "Audio SCO state: connecting");
                        sourceServer.onAudioScoChanged(ISourceService.ScoConnectionState.SCO_CONNECTING.swigValue());
                    } else {
                        AppLog.error(LOG_TAG, "Unknown Audio SCO state: " + state);
                    }
                }
            }
        };
        appContext.registerReceiver(scoReceiver, intentFilter);
    }

    private void unregisterScoReceiver() {
        // Assumes registerScoReceiver ran; stop() calls both under the same capability test.
        appContext.unregisterReceiver(scoReceiver);
        scoReceiver = null;
    }

    /**
     * Screen on, screen off and user-present broadcasts each recompute the lock state; the direct
     * updateLockState call below sends the current state without waiting for the first broadcast.
     */
    private void registerScreenReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_USER_PRESENT);
        screenStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null) {
                    return;
                }
                String action = intent.getAction();
                if (action != null
                        && action.equals(Intent.ACTION_SCREEN_ON)
                        || action.equals(Intent.ACTION_SCREEN_OFF)
                        || action.equals(Intent.ACTION_USER_PRESENT)) {
                    updateLockState();
                }
            }
        };

        appContext.registerReceiver(screenStateReceiver, intentFilter);
        updateLockState();
    }

    /**
     * On API 7 and up an IllegalArgumentException from an unregistered receiver is caught and the
     * field cleared. Afterwards the server, if any, is told the lock state is UNKNOWN.
     */
    private void unregisterScreenReceiver() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1) {
            try {
                appContext.unregisterReceiver(screenStateReceiver);
            } catch (IllegalArgumentException e) {
                // TODO: use registered state instead...
                screenStateReceiver = null;
            }
        } else {
            appContext.unregisterReceiver(screenStateReceiver);
            screenStateReceiver = null;
        }
        if (sourceServer != null) {
            sourceServer.setDeviceLockState(ISourceService.DeviceLockState.STATE_UNKNOWN);
        }
    }

    /**
     * Runs on every start(). It starts a new video thread and registers factories that return the
     * same VideoSource and VideoEncoder on every create, first applying the given config and
     * format to them.
     */
    private void prepareServices() {
        AppLog.debug(LOG_TAG, "prepareServices: " + Build.VERSION.SDK_INT);
        sourceController = ServiceLocator.getInstance().get(AssistantController.class);
        videoThread = new HandlerThread("videosource");
        // The thread must be started before getLooper, which waits for the looper to exist.
        videoThread.start();
        videoSource = new VideoSource(appContext, videoThread.getLooper());
        videoEncoder = new VideoEncoder();
        videoSourceFactory = new SwigFactory.ISwigFactory_VideoSource() {
            @Override
            public IVideoSource create(KVStore config, VideoFormat format) {
                videoSource.setConfig(config);
                videoSource.setFormat(format);
                return videoSource;
            }
        };
        videoEncoderFactory = new SwigFactory.ISwigFactory_VideoEncoder() {
            @Override
            public IVideoEncoder create(KVStore config, VideoFormat format) {
                videoEncoder.setConfig(config);
                videoEncoder.setFormat(format);
                return videoEncoder;
            }
        };
        SwigFactory.registerFactory_VideoSource(videoSourceFactory);
        SwigFactory.registerFactory_VideoEncoder(videoEncoderFactory);
        // The input injection target factory is registered on API 24 and up; older versions
        // register none.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            inputInjectionTarget = new AccessibilityInputTarget(appContext);
            inputTargetFactory = new SwigFactory.ISwigFactory_InputInjectionTarget() {
                @Override
                public IInputTarget create(KVStore kvStore, InputFormat inputFormat) {
                    return inputInjectionTarget;
                }
            };
            SwigFactory.registerFactory_InputInjectionTarget(inputTargetFactory);
        }
    }

    private static class BeamingConstants {
        /**
         * Message code for the delayed screen-awake release; it only needs to differ from other
         * codes sent to messageHandler.
         */
        private static final int STOP_DELAYED_MESSAGE = 3000;
    }
}
