/*
 * Connects the native notification server to the notification listener, whose binder arrives
 * through a broadcast exchange rather than through binding. Two fields are shared across threads:
 * started gates the Messenger reply and the prompt, and listener is the target of every outbound
 * call. Each call goes through requireListener(), which turns a missing listener into a
 * RemoteException that the handler logs. Native signal callbacks make their binder calls on the
 * thread that delivers them, and only the dismissal prompt is moved to the main looper. stop()
 * must follow start(), because it unregisters the receiver that start() registered.
 */
package com.taldevo.services.notifications;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.taldevo.AppLog;
import com.taldevo.asus.sync.R;
import com.taldevo.swig.common.IntCallback;
import com.taldevo.swig.common.StringCallback;
import com.taldevo.swig.services.AndroidNotificationServer;
import com.taldevo.swig.services.NotificationReplyCallback;
import com.taldevo.swig.services.StringIntCallbackEvent;
import com.taldevo.swig.services.StringStringCallbackEvent;
import com.taldevo.utils.ContextUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The client of NotificationListenerService. start() asks the listener for its binder with the
 * INIT broadcast (again whenever the listener announces that it started), registers a
 * NotificationCallback and sends the PC the active notifications and each posted or removed one
 * through the AndroidNotificationServer. The PC's requests (dismiss, open, reply, importance,
 * sound) are carried to the listener through INotificationListener.
 */
public class NotificationsService {
    private static final String TAG = NotificationsService.class.getSimpleName();
    /**
     * Key in the preferences file named TAG; it is true once the user checked "don't show again"
     * and pressed OK.
     */
    private static final String PREF_DONT_SHOW_DISMISSAL_PROMPT = "dont_show_dismissal_prompt";

    private final Context context;
    private final AndroidNotificationServer server;
    /**
     * When false, the dismissal prompt is never posted.
     */
    private final boolean overlayGranted;
    private final int promptStrRes;
    private final int dontShowAgainStrRes;
    /**
     * The prompt is posted here because a dialog must be built and shown on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Written by start() and stop() but read on the main looper by the Messenger handler and the
     * prompt, so it is volatile to make the change visible there.
     */
    private volatile boolean started;
    /**
     * Set on the main looper when the listener replies and read on native callback threads, so it
     * is volatile; requireListener() copies it once into a local so a concurrent stop() can't null
     * it between the check and the use.
     */
    private volatile INotificationListener listener;
    /**
     * Non-null while a prompt exists; the dismiss listener clears it, which keeps it to one prompt
     * at a time.
     */
    private AlertDialog dismissalPrompt;

    // The listener replies to INIT with what = 1 and a Bundle holding its binder under "binder".
    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Replies that arrive after stop() are dropped. A later reply, such as one from a
            // restarted listener, replaces the listener and registers the callback again, which
            // resends every active notification.
            if (msg.what == 1 && started) {
                onListenerBinder(((Bundle) msg.obj).getBinder("binder"));
            }
            return true;
        }
    }));

    /**
     * Each listener-start broadcast triggers a new INIT, so a restarted listener gets the
     * messenger again.
     */
    private final BroadcastReceiver listenerStartedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sendInit();
        }
    };

    /**
     * Handed to the listener in onListenerBinder. Its methods run on a binder thread when the
     * listener is in another process, or on the caller's thread when it is in this one.
     */
    private final NotificationCallback callback = new NotificationCallback.NotificationCallbackStub() {
        @Override
        public void onNotificationPosted(StatusBarNotification sbn, Bitmap largeIcon) {
            // Posted notifications go to the PC as they are, without the hasValidFields check that
            // onListenerBinder applies to the active ones.
            sendPosted(sbn, largeIcon);
        }

        @Override
        public void onNotificationRemoved(StatusBarNotification sbn) {
            AppLog.debug(TAG, "onNotificationRemoved: " + NotificationHelper.toLogString(sbn));
            // Only the key is sent, and it is the same key sendPosted used, so the PC can match
            // the removal to the posted entry.
            server.notificationRemoved(NotificationHelper.getKey(sbn));
        }
    };

    /**
     * @param dialerOrPointer     whether the build has the dialer or the pointer; not used here
     * @param overlayGranted      whether the dismissal prompt may be shown as an overlay
     * @param promptStrRes        text of the prompt shown when the PC dismisses a notification
     * @param dontShowAgainStrRes label of the prompt's "don't show again" check box
     */
    public NotificationsService(Context context, AndroidNotificationServer server,
                                boolean dialerOrPointer, boolean overlayGranted, int promptStrRes,
                                int dontShowAgainStrRes) {
        this.context = context;
        this.server = server;
        this.overlayGranted = overlayGranted;
        this.promptStrRes = promptStrRes;
        this.dontShowAgainStrRes = dontShowAgainStrRes;
    }

    public void start() {
        AppLog.debug(TAG, "start");
        // Set before INIT is sent, because the Messenger drops a binder reply unless started is
        // true.
        started = true;
        // The returned connections are not kept; stop() clears these signals with
        // disconnect_all_slots instead.
        server.getOnDismissNotification().connect(new StringCallback() {
            @Override
            public void call(String key) {
                try {
                    // Before the listener has answered INIT, requireListener throws here and the
                    // failure is only logged.
                    requireListener().dismissNotification(key);
                } catch (RemoteException e) {
                    AppLog.error(TAG, "dismissNotification failed: " + e);
                }
                // The prompt is posted whether or not the dismiss call succeeded.
                if (overlayGranted) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showDismissalPrompt();
                        }
                    });
                }
            }
        });
        server.getOnOpenNotification().connect(new StringCallback() {
            @Override
            public void call(String key) {
                try {
                    requireListener().triggerNotificationAction(key);
                } catch (RemoteException e) {
                    AppLog.error(TAG, "triggerNotificationAction failed: " + e);
                }
            }
        });
        server.getOnReplyNotification().connect(new NotificationReplyCallback() {
            @Override
            public void call(String key, int actionIndex, boolean isWearable, String text) {
                try {
                    requireListener().sendActionReply(key, actionIndex, isWearable, text);
                } catch (RemoteException e) {
                    AppLog.error(TAG, "sendActionReply failed: " + e);
                }
            }
        });
        // The requests with an answer are always answered: -1 and null when the listener can't
        // tell, as the listener itself does on older API levels.
        server.getOnGetImportance().connect(new StringIntCallbackEvent() {
            @Override
            public void call(String key, IntCallback result) {
                // -1 is the answer the PC gets when there is no listener or the call fails.
                int importance = -1;
                try {
                    importance = requireListener().getImportance(key);
                } catch (RemoteException e) {
                    AppLog.error(TAG, "getImportance failed: " + e);
                }
                result.call(importance);
            }
        });
        server.getOnGetSound().connect(new StringStringCallbackEvent() {
            @Override
            public void call(String key, StringCallback result) {
                Uri sound = null;
                try {
                    sound = requireListener().getNotificationSound(key);
                } catch (RemoteException e) {
                    AppLog.error(TAG, "getNotificationSound failed: " + e);
                }
                // A notification with no sound and a failed call both answer the PC with null.
                result.call(sound == null ? null : sound.toString());
            }
        });
        // The listener announces its (re)start with this broadcast; it is answered with INIT.
        context.registerReceiver(listenerStartedReceiver,
                new IntentFilter("ACTION_NOTIFICATION_LISTENER_SERVICE_INIT"),
                ContextUtils.getBroadcastPermission(context), null);
        // Sent after the receiver is registered, so a listener that starts in between announces
        // itself and triggers another INIT instead of being missed.
        sendInit();
    }

    public void stop() {
        AppLog.debug(TAG, "stop");
        started = false;
        // unregisterReceiver throws IllegalArgumentException for a receiver that isn't registered,
        // so stop() without start(), or a second stop(), fails here.
        context.unregisterReceiver(listenerStartedReceiver);
        server.getOnDismissNotification().disconnect_all_slots();
        server.getOnOpenNotification().disconnect_all_slots();
        server.getOnReplyNotification().disconnect_all_slots();
        server.getOnGetImportance().disconnect_all_slots();
        server.getOnGetSound().disconnect_all_slots();
        try {
            // Hands the listener null in place of the callback registered in onListenerBinder;
            // without a listener the RemoteException is only logged.
            requireListener().registerCallback(null);
        } catch (RemoteException e) {
            AppLog.error(TAG, "unregisterCallback failed: " + e);
        }
        // Cleared after the call above, so any request arriving after stop() fails in
        // requireListener.
        listener = null;
        if (dismissalPrompt != null) {
            // dismiss() fires the OnDismissListener, which sets dismissalPrompt back to null.
            dismissalPrompt.dismiss();
        }
    }

    private void sendInit() {
        Bundle messengerBundle = new Bundle();
        // An Intent extra can't hold an IBinder directly, so the Messenger's binder travels inside
        // a Bundle through putBinder.
        messengerBundle.putBinder("messenger", messenger.getBinder());
        // setPackage limits delivery to receivers in this app's own package.
        Intent init = new Intent("INIT").putExtra("messenger_bundle", messengerBundle)
                .setPackage(context.getPackageName());
        // The permission argument means only receivers holding ContextUtils' broadcast permission
        // get INIT.
        context.sendBroadcast(init, ContextUtils.getBroadcastPermission(context));
    }

    private void onListenerBinder(IBinder binder) {
        AppLog.debug(TAG, "onListenerBinder: got the notification listener");
        // Replaces any earlier listener; asInterface gives the listener's own object when it is in
        // this process and a proxy otherwise.
        listener = INotificationListener.NotificationListenerStub.asInterface(binder);
        try {
            INotificationListener l = requireListener();
            // The callback is registered before the active list is read, so a notification posted
            // between the two calls arrives through the callback, the list, or both, rather than
            // being lost.
            l.registerCallback(callback.asBinder());
            for (StatusBarNotification sbn : l.getActiveNotifications()) {
                // The initial sweep skips this app's own notifications and those with neither a
                // title nor a text.
                if (NotificationHelper.hasValidFields(context, sbn)) {
                    // Here the icon is taken from the notification's largeIcon field, whereas
                    // posted callbacks carry the icon the listener sends.
                    sendPosted(sbn, sbn.getNotification().largeIcon);
                }
            }
        } catch (RemoteException e) {
            // This also catches a failing getActiveNotifications. In that case the listener stays
            // set and the notifications already sent stay sent; only the log records the failure.
            AppLog.error(TAG, "registerCallback failed: " + e);
        }
    }

    // Until the listener answers INIT there is none to call; that fails like a dead binder.
    private INotificationListener requireListener() throws RemoteException {
        INotificationListener l = listener;
        if (l == null) {
            throw new RemoteException("no notification listener");
        }
        return l;
    }

    private void sendPosted(StatusBarNotification sbn, Bitmap largeIcon) {
        AppLog.debug(TAG, "sendPosted: " + NotificationHelper.toLogString(sbn));
        Notification notification = sbn.getNotification();
        List<String> actions = new ArrayList<>();
        if (notification.actions != null) {
            for (Notification.Action action : notification.actions) {
                // String.valueOf turns a null title into the text "null". The list keeps the
                // notification's action order, so a position in it names one action.
                actions.add(String.valueOf(action.title));
            }
        }
        List<String> wearableActions = new ArrayList<>();
        // WearableExtender reads the wearable actions from the notification's extras; a
        // notification with none gives an empty list.
        for (NotificationCompat.Action action : new NotificationCompat.WearableExtender(notification).getActions()) {
            wearableActions.add(String.valueOf(action.title));
        }
        byte[] icon = null;
        if (largeIcon != null) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value 100 is ignored.
            largeIcon.compress(Bitmap.CompressFormat.PNG, 100, png);
            icon = png.toByteArray();
        }
        CharSequence title = notification.extras.getCharSequence(Notification.EXTRA_TITLE);
        CharSequence text = notification.extras.getCharSequence(Notification.EXTRA_TEXT);
        // A missing title or text stays null here instead of becoming "null", unlike the action
        // titles.
        server.notificationPosted(new AndroidNotificationServer.NotificationInfo(
                NotificationHelper.getKey(sbn), sbn.getPackageName(),
                title == null ? null : title.toString(), text == null ? null : text.toString(),
                sbn.getPostTime(), actions, wearableActions, icon));
    }

    // Tells the user on the phone that the PC dismissed a notification, until "don't show again"
    // is checked. Shown from this service as an overlay window, hence only with the overlay grant.
    private void showDismissalPrompt() {
        // The preferences file is named after the class's simple name, TAG.
        SharedPreferences prefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        // The prompt was posted from a signal thread, so this checks again at run time: it skips
        // when the service has stopped meanwhile, when a prompt is already open, or after the user
        // opted out.
        if (!started || dismissalPrompt != null
                || prefs.getBoolean(PREF_DONT_SHOW_DISMISSAL_PROMPT, false)) {
            return;
        }
        // The layout is inflated with no parent because the AlertDialog attaches it through
        // setView.
        View view = LayoutInflater.from(context).inflate(R.layout.dont_show_dialog, null);
        ((TextView) view.findViewById(R.id.dont_show_text)).setText(promptStrRes);
        CheckBox dontShow = view.findViewById(R.id.dont_show_check);
        dontShow.setText(dontShowAgainStrRes);
        dismissalPrompt = new AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The check box state is saved only on OK, including false when the box is
                        // unchecked; closing the prompt any other way leaves the preference as it
                        // was.
                        prefs.edit().putBoolean(PREF_DONT_SHOW_DISMISSAL_PROMPT, dontShow.isChecked()).apply();
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Cleared on every kind of dismissal (OK, back or stop()), so the next
                        // dismissal from the PC can show a new prompt.
                        dismissalPrompt = null;
                    }
                })
                .create();
        // From Android O on, apps must use TYPE_APPLICATION_OVERLAY for overlay windows;
        // TYPE_PHONE is the overlay type used before that.
        dismissalPrompt.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE);
        dismissalPrompt.show();
    }
}
