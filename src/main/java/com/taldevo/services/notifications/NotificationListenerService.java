/*
 * Runs as the system notification listener and exposes what it sees to another component over the
 * INotificationListener binder. On creation it listens for an INIT broadcast and sends a
 * package-scoped announcement; when INIT arrives it sends its stub binder back through the
 * Messenger carried in that intent. A client registers a NotificationCallback through the stub,
 * after which posted and removed notifications are cached in activeNotifications and forwarded to
 * it. Requests to dismiss, open or reply look up the cached StatusBarNotification by key, while
 * importance and sound queries read the system's current ranking.
 */
package com.taldevo.services.notifications;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;
import android.util.Log;

import com.taldevo.AppLog;
import com.taldevo.bluephone.HandsFreeConnectionBroadcastReceiver;
import com.taldevo.utils.ContextUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class NotificationListenerService extends android.service.notification.NotificationListenerService {

    private static final String TAG = NotificationListenerService.class.getSimpleName();

    /**
     * Maps NotificationHelper.getKey(sbn) to the latest StatusBarNotification for that key.
     * Dismiss, trigger and reply calls act only on keys present here. A notification must first
     * have been posted, or returned by getActiveNotifications, before it can be acted on. The
     * system's callbacks and the binder threads of remote callers share it.
     */
    private Map<String, StatusBarNotification> activeNotifications = Collections.synchronizedMap(new HashMap<String, StatusBarNotification>());
    /**
     * Remote callback set through registerCallback; null until a client registers, and while null,
     * posted and removed events are only cached. It is assigned and read inside this service's
     * synchronized methods.
     */
    private NotificationCallback callback;
    private BroadcastReceiver initReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the INIT action is handled. The intent must carry a messenger_bundle extra
            // holding a messenger binder, because sendBinderToMessenger reads both directly.
            if (intent.getAction().equals("INIT")) {
                Log.v(TAG, "Initializing and replying");
                sendBinderToMessenger(intent);
            }
        }
    };
    /**
     * Created and registered in onCreate, unregistered in onDestroy.
     */
    private HandsFreeConnectionBroadcastReceiver handsFreeReceiver;

    /**
     * Binder implementation handed to clients. Its methods run on binder threads of this process,
     * at the same time as the system's listener callbacks, and the state they share is the
     * synchronized activeNotifications map.
     */
    private INotificationListener listenerStub = new INotificationListener.NotificationListenerStub() {

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
        @Override
        public StatusBarNotification[] getActiveNotifications() {
            // Besides returning the system's current notifications, this puts each one into the
            // cache, so notifications posted before the listener connected become actionable by
            // key. Entries are only added here, never removed.
            StatusBarNotification[] notifications = NotificationListenerService.this.getActiveNotifications();
            for (StatusBarNotification sbn : notifications) {
                NotificationListenerService.this.activeNotifications.put(NotificationHelper.getKey
                        (sbn), sbn);
            }
            return notifications;
        }

        @Override
        public void registerCallback(IBinder binder) {
            // Wraps the binder as a NotificationCallback and replaces any previously registered
            // callback.
            setCallback(NotificationCallback.NotificationCallbackStub.asInterface(binder));
        }


        @Override
        public void dismissNotification(String notificationKey) {
            // The cache lookup only gates the call; cancelNotification receives the key string
            // itself, so that string serves both as the cache key and as the key the system
            // cancels by.
            StatusBarNotification sbn = activeNotifications.get
                    (notificationKey);
            if (sbn == null) {
                AppLog.error(TAG, "couldn't cancel notification of key " + notificationKey + " ," +
                        " couldn't find it in the cache");
                return;
            }
            // The entry stays cached until onNotificationRemoved runs for it, which is where the
            // map entry is dropped and the client is told.
            NotificationListenerService.this.cancelNotification(notificationKey);
        }

        @Override
        public int getImportance(String notificationKey) {
            // Delegates to the outer service's private helper, which returns -1 below API 24 or
            // when the key has no ranking.
            return NotificationListenerService.this.getImportance(notificationKey);
        }

        @Override
        public Uri getNotificationSound(String notificationKey) {
            return NotificationListenerService.this.getNotificationSound(notificationKey);
        }

        @Override
        public void triggerNotificationAction(String notificationKey) {
            StatusBarNotification statusBarNotification =
                    activeNotifications.get(notificationKey);
            if (statusBarNotification != null) {
                AppLog.debug(TAG, "invokeNotificationAction: found notification with notificationKey"
                        + " " + notificationKey + " notification: " + statusBarNotification + " " +
                        "content intent:" +
                        statusBarNotification.getNotification().contentIntent);
                // contentIntent is the PendingIntent a tap on the notification would fire; send()
                // fires it with no extra data. A canceled PendingIntent is only logged.
                if (statusBarNotification.getNotification().contentIntent != null) {
                    try {
                        statusBarNotification.getNotification().contentIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        AppLog.debug(TAG, "invokeNotificationAction: pending intent canceled");
                    }
                } else {
                    AppLog.warn(TAG, "invokeNotificationAction: no content intent found.");
                }

            } else {
                AppLog.error(TAG, "invokeNotificationAction: error, failed to find " +
                        "notification with key:" + notificationKey);
            }
        }

        @Override
        public void sendActionReply(String notificationKey, int actionId, boolean isWearable,
                                    String replyText) {
            StatusBarNotification statusBarNotification = activeNotifications.get(notificationKey);
            if (statusBarNotification == null) {
                AppLog.error(TAG, "onNotificationActionReply: statusBarNotification is null - for " +
                        "notificationKey " +
                        notificationKey);
                return;
            }
            AppLog.debug(TAG, "onNotificationActionReply: found notification with notificationKey" +
                    " " + notificationKey + " actionId: " + actionId + " isWearable: " + isWearable + " " +
                    "notification: " + statusBarNotification + " content intent:" +
                    statusBarNotification.getNotification().contentIntent);
            // The flag chooses which action list actionId indexes: the WearableExtender's actions
            // or Notification.actions. The same index can therefore name different actions on the
            // two paths.
            if (isWearable) {
                replyWithWearableAction(statusBarNotification, actionId, replyText);
            } else {
                replyWithNonWearableAction(statusBarNotification, actionId, replyText);
            }

        }

        // Checks the action list and actionId against the action count, then picks where the reply
        // goes. An empty reply is accepted only if no input allows free-form text, and it is
        // stored under the last input's result key. A non-empty reply is stored under every
        // free-form input's key, and the call aborts if there is none. Example: with inputs [A
        // choice-only, B free-form], reply "ok" goes under B's key only, while reply "" reaches B
        // and aborts.
        private void replyWithWearableAction(StatusBarNotification statusBarNotification, int actionId, String result) {
            NotificationCompat.WearableExtender wearableExtender = new NotificationCompat
                    .WearableExtender(statusBarNotification.getNotification());
            if (wearableExtender.getActions() == null || wearableExtender.getActions().size() ==
                    0) {
                AppLog.error(TAG, "ActivteActionReplyWearable - couldn't find any actions, " +
                        "aborting.");
                return;
            }
            if (actionId >= wearableExtender.getActions().size()) {
                AppLog.error(TAG, "ActivteActionReplyWearable - actionId " + actionId + " is out" +
                        " of bounds - actions count is " + wearableExtender
                        .getActions()
                        .size());
                return;
            }
            NotificationCompat.Action action = wearableExtender.getActions().get(actionId);
            RemoteInput[] inputs = action.getRemoteInputs();
            // Not a new Bundle: the puts below write into the same Bundle object the
            // notification's extras field refers to, and addResultsToIntent takes from it the
            // value for each input's result key.
            Bundle replyBundle = statusBarNotification.getNotification().extras;
            String resultKey = null;
            // replyText must not be null, since equals is called on it directly.
            if (result.equals("")) {
                if (inputs != null && inputs.length > 0) {
                    for (RemoteInput input : inputs) {
                        if (input.getAllowFreeFormInput()) {
                            AppLog.error(TAG, "ActivteActionReplyWearable - can't use empty reply " +
                                    "with freeform remote input, aborting");
                            return;
                        }
                        resultKey = input.getResultKey();
                        AppLog.debug(TAG, "ActivteActionReplyWearable - found input, using " +
                                "resultKey " + resultKey);
                    }
                }
                if (resultKey == null) {
                    AppLog.error(TAG, "ActivteActionReplyWearable - couldn't find resultKey, " +
                            "aborting");
                    return;
                }
                replyBundle.putCharSequence(resultKey, result);
            } else {
                if (inputs == null || inputs.length == 0) {
                    AppLog.error(TAG, "ActivteActionReplyWearable - inputs are null or empty, " +
                            "aborting");
                    return;
                }
                boolean resultKeySet = false;
                for (RemoteInput input : inputs) {
                    if (input.getAllowFreeFormInput()) {
                        resultKey = input.getResultKey();
                        replyBundle.putCharSequence(resultKey, result);
                        AppLog.debug(TAG, "ActivteActionReplyWearable - found freeform input, using" +
                                " resultKey " + resultKey);
                        resultKeySet = true;
                    }
                }
                if (!resultKeySet) {
                    AppLog.error(TAG, "ActivteActionReplyWearable - can't use non-empty reply " +
                            "with non-freeform action, aborting");
                    return;
                }
            }

            Intent fillInIntent = new Intent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Stores the reply results on the empty fill-in intent; send() merges that intent into
            // the action's PendingIntent when it fires.
            RemoteInput.addResultsToIntent(inputs, fillInIntent, replyBundle);
            try {
                action.getActionIntent().send(getApplicationContext(), 0, fillInIntent);
                AppLog.debug(TAG, "ActivateActionReplyWearable: pending intent used successfully");
            } catch (PendingIntent.CanceledException e) {
                AppLog.error(TAG, "ActivateActionReplyWearable: pending intent canceled");
            }
        }

        // Same checks and result-key rules as the wearable path, applied to Notification.actions
        // with the platform android.app.RemoteInput classes instead of the support-library ones.
        private void replyWithNonWearableAction(StatusBarNotification statusBarNotification,
                                                int actionId, String result) {
            Notification.Action[] actions = statusBarNotification.getNotification().actions;
            if (actions == null || actions.length == 0) {
                AppLog.error(TAG, "ActivateActionReplyNonwearable - couldn't find any actions, " +
                        "aborting.");
                return;
            }
            if (actionId >= actions.length) {
                AppLog.error(TAG, "ActivateActionReplyNonwearable - actionId " + actionId + " is " +
                        "out of bounds - actions count is " + actions.length);
                return;
            }
            Notification.Action action = actions[actionId];
            android.app.RemoteInput[] inputs = action.getRemoteInputs();
            Bundle replyBundle = statusBarNotification.getNotification().extras;
            String resultKey = null;
            if (result.equals("")) {
                if (inputs != null && inputs.length > 0) {
                    for (android.app.RemoteInput input : inputs) {
                        if (input.getAllowFreeFormInput()) {
                            AppLog.error(TAG, "ActivateActionReplyNonwearable - can't use empty " +
                                    "reply with freeform remote input, aborting");
                            return;
                        }
                        resultKey = input.getResultKey();
                        AppLog.debug(TAG, "ActivateActionReplyNonwearable - found input, using " +
                                "resultKey " + resultKey);
                    }
                }
                if (resultKey == null) {
                    AppLog.error(TAG, "ActivateActionReplyNonwearable - couldn't find resultKey, " +
                            "aborting");
                    return;
                }
                replyBundle.putCharSequence(resultKey, result);
            } else {
                if (inputs == null || inputs.length == 0) {
                    AppLog.error(TAG, "ActivateActionReplyNonwearable - inputs are null or empty, " +
                            "aborting");
                    return;
                }
                boolean resultKeySet = false;
                for (android.app.RemoteInput input : inputs) {
                    if (input.getAllowFreeFormInput()) {
                        resultKey = input.getResultKey();
                        replyBundle.putCharSequence(resultKey, result);
                        AppLog.debug(TAG, "ActivateActionReplyNonwearable - found freeform input, " +
                                "using resultKey " + resultKey);
                        resultKeySet = true;
                    }
                }
                if (!resultKeySet) {
                    AppLog.error(TAG, "ActivateActionReplyNonwearable - can't use non-empty reply" +
                            " with non-freeform action, aborting");
                    return;
                }
            }

            Intent fillInIntent = new Intent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            android.app.RemoteInput.addResultsToIntent(inputs, fillInIntent, replyBundle);
            try {
                action.actionIntent.send(getApplicationContext(), 0, fillInIntent);
                AppLog.debug(TAG, "ActivateActionReplyNonwearable: pending intent used successfully");
            } catch (PendingIntent.CanceledException e) {
                AppLog.error(TAG, "ActivateActionReplyNonwearable: pending intent canceled");
            }

        }

    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts reach this receiver only from senders holding the permission that
        // ContextUtils.getBroadcastPermission returns, so only they get the binder.
        registerReceiver(initReceiver, new IntentFilter("INIT"), ContextUtils.getBroadcastPermission(this), null);
        Log.d(TAG, "onCreate: created, listening for init broadcasts");
        AppLog.debug(TAG, "NotificationListenerService onCreate - sending " +
                "EXAMPLECO_LISTENER_SERVICE_INIT broadcast");
        Intent initBroadcast = new Intent
                ("ACTION_NOTIFICATION_LISTENER_SERVICE_INIT");
        // setPackage limits delivery to this app's own components, and the permission argument
        // further limits it to receivers that hold the permission. The INIT reply handled by
        // initReceiver completes the exchange.
        initBroadcast.setPackage(getPackageName());
        sendBroadcast(initBroadcast, ContextUtils.getBroadcastPermission(this));
        registerHandsFreeReceiver();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        // Both receivers are registered in onCreate; unregisterReceiver throws for a receiver that
        // was never registered, so this relies on onCreate having finished.
        unregisterReceiver(initReceiver);
        unregisterReceiver(handsFreeReceiver);
        super.onDestroy();
    }

    private void registerHandsFreeReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        // Any of these Bluetooth connection and adapter state actions is delivered to the
        // hands-free receiver for as long as the service is alive.
        intentFilter.addAction("android.bluetooth.device.action.ACL_CONNECTED");
        intentFilter.addAction("android.bluetooth.adapter.action.CONNECTION_STATE_CHANGED");
        intentFilter.addAction("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED");
        intentFilter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
        handsFreeReceiver = new HandsFreeConnectionBroadcastReceiver(
                HandsFreeConnectionBroadcastReceiver.class.getSimpleName() + "_NOTIF_LISTENER");
        registerReceiver(handsFreeReceiver, intentFilter);
    }

    /**
     * Caches before any check, so notifications that fail hasValidFields, or arrive while no
     * callback is registered, can still be dismissed, opened or replied to by key; a repost with
     * the same key replaces the stored entry. Only valid notifications are forwarded, with the
     * large icon passed as a separate argument. A RemoteException from a client that has gone away
     * is swallowed.
     */
    @Override
    public synchronized void onNotificationPosted(StatusBarNotification sbn) {
        Log.d(TAG, "onNotificationPosted - got notification: " + sbn);
        final String notifKey = NotificationHelper.getKey(sbn);
        activeNotifications.put(notifKey, sbn);
        if (callback != null) {

            if (!NotificationHelper.hasValidFields(getApplicationContext(), sbn)) {
                Log.e(TAG, "onNotificationPosted - aborting because notification fields aren't" +
                        " valid");
                return;
            }

            try {
                callback.onNotificationPosted(sbn, sbn.getNotification().largeIcon);
            } catch (RemoteException ignored) {
            } catch (RuntimeException e) {
                Log.e(TAG, "onNotificationPosted failed: " + e);
            }
        } else {
            Log.e(TAG, "onNotificationPosted - no callback registered");
        }
    }

    @Override
    public synchronized void onNotificationRemoved(StatusBarNotification sbn) {
        AppLog.debug(TAG, "onNotificationRemoved: " + NotificationHelper.toLogString(sbn));
        // Only keys that were cached produce a removal event. A second removal of the same key, or
        // a notification that was never posted to or fetched by this service, is logged and
        // dropped.
        if (activeNotifications.remove(NotificationHelper.getKey(sbn)) == null) {
            AppLog.error(TAG, "onNotificationRemoved: notification was not added before, not " +
                    "sending notification remove event");
            return;
        }
        AppLog.debug(TAG, "onNotificationRemoved: " + sbn + ", notifications map size - " +
                activeNotifications.size());
        if (callback != null) {
            try {
                callback.onNotificationRemoved(sbn);
            } catch (RemoteException ignored) {
            } catch (RuntimeException e) {
                Log.e(TAG, "onNotificationRemoved failed: " + e);
            }
        }
    }


    /**
     * Pulls the client's Messenger out of the messenger_bundle extra and replies with what=1, with
     * obj set to a Bundle that holds listenerStub's binder under "binder". Message.obj can cross
     * processes only when it is Parcelable, which a Bundle is. A RemoteException from send is
     * ignored.
     */
    private void sendBinderToMessenger(Intent intent) {
        Bundle messengerBundle = intent.getBundleExtra("messenger_bundle");
        IBinder messengerIBinder = messengerBundle.getBinder("messenger");
        Messenger messenger = new Messenger(messengerIBinder);
        Message msg = new Message();
        msg.what = 1;
        Bundle binderBundle = new Bundle();
        binderBundle.putBinder("binder", listenerStub.asBinder());
        msg.obj = binderBundle;
        try {
            messenger.send(msg);
        } catch (RemoteException ignored) {
        }
    }

    /**
     * returns the importance of the notification with the given key
     * the importance is only supported on API >= 24, and will always be -1 in
     * lower API
     *
     * @param notificationKey - key of notification to lookup the importance of
     * @return the importance of the notification
     * @see NotificationListenerService#getCurrentRanking()
     * @see NotificationListenerService.Ranking#getImportance()
     */
    private int getImportance(String notificationKey) {
        Ranking ranking = lookupRanking(notificationKey);
        int importance = -1;
        // Example: on API 23 the result is -1 even for a key that has a ranking; on API 24 and
        // above, an unknown key also yields -1 because lookupRanking returns null.
        if ((ranking != null) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)) {
            importance = ranking.getImportance();
        }
        AppLog.debug(TAG, "getImportance: ranking=" + ranking + ", importance=" + importance + " for " +
                notificationKey);
        return importance;
    }

    /**
     * Returns the Ranking of a notification with the given key.
     *
     * @param notificationKey - the key to search for in the current ranking.
     * @return The ranking of the notification with the given key, or null
     * if none was found.
     * @see NotificationListenerService#getCurrentRanking()
     */
    private Ranking lookupRanking(String notificationKey) {
        Ranking ranking = new Ranking();
        // getRanking fills the passed Ranking in place and returns false when the key is not in
        // the current ranking map.
        if (!getCurrentRanking().getRanking(notificationKey, ranking)) {
            return null;
        }
        return ranking;
    }

    /**
     * returns the Uri of the sound of the notification with the given key.
     * the sound as a Uri is supported only on API >= 26, and will always be null in
     * lower API
     *
     * @param notificationKey - key of notification to lookup the sound Uri of.
     * @return the notification sound Uri, or null in case of an error or none.
     * @see NotificationListenerService#getCurrentRanking()
     * @see NotificationListenerService.Ranking#getChannel()
     * @see NotificationChannel#getSound()
     */
    private Uri getNotificationSound(String notificationKey) {
        Uri soundUri = null;
        Ranking ranking = lookupRanking(notificationKey);
        // Ranking.getChannel and NotificationChannel exist only from API 26, so below that the
        // result stays null.
        if (ranking != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = ranking.getChannel();
            if (channel != null) {
                soundUri = channel.getSound();
            }
        }
        return soundUri;
    }

    /**
     * Synchronized on the service, so replacing the callback cannot interleave with the posted and
     * removed handlers, which read callback under the same lock.
     */
    public synchronized void setCallback(NotificationCallback callback) {
        this.callback = callback;
    }
}
