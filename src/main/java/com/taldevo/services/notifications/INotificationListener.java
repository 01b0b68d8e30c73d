/*
 * Defines the binder contract through which a client queries and acts on the notifications a
 * listener service holds: fetching the active notifications, their importance and channel sound,
 * dismissing one, firing its content intent, sending an inline reply, and registering a callback
 * binder. NotificationListenerStub is the receiving side; each call reaches onTransact as a
 * numeric code plus a Parcel, which is unpacked and dispatched to the matching abstract method
 * before the result or a plain acknowledgment is written back. asInterface returns the stub object
 * itself when caller and service share a process, otherwise a NotificationListenerProxy that packs
 * the arguments and calls transact. Codes, interface token and the field order of each call must
 * match exactly on both sides.
 */
package com.taldevo.services.notifications;

import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.service.notification.StatusBarNotification;

/**
 * Interface for the notification service binder
 */
public interface INotificationListener extends IInterface {
    /**
     * Returns array of all active notifications
     *
     * @return an array of notifications
     * @throws RemoteException
     * @see android.service.notification.NotificationListenerService#getActiveNotifications()
     */
    StatusBarNotification[] getActiveNotifications() throws RemoteException;

    /**
     * a callback that allows us to respond to notification events
     *
     * @param binder - the callback to respond to notification events
     * @throws RemoteException
     * @see com.taldevo.services.notifications.NotificationCallback
     */
    void registerCallback(IBinder binder) throws RemoteException;

    /**
     * dismiss a notification, uses the notification key
     *
     * @param notificationKey - the notification to dismiss
     * @throws RemoteException
     */
    void dismissNotification(String notificationKey) throws RemoteException;

    /**
     * Sends the content intent of the notification with the given key.
     * @param notificationKey - the key of the notification to trigger the action of.
     * @throws RemoteException
     */
    void triggerNotificationAction(String notificationKey) throws RemoteException;

    /**
     * Notifies that a reply to a notification action should be sent with a RemoteInput.
     * @param notificationKey - the key of the notification to invoke the reply on
     * @param actionIndex - the index of the action in the notification. first action is at 0
     * @param isWearable - whether the called action is in the wearable extensions
     * @param replyText - the text of the reply
     */
    void sendActionReply(String notificationKey, int actionIndex, boolean isWearable, String replyText) throws RemoteException;

    /**
     * Returns the importance of the notification with the given key
     * The importance only works in API >= 24 (otherwise -1 is returned)
     * @param notificationKey - key of notification to check the importance of
     * @return the importance of the notification
     */
    int getImportance(String notificationKey) throws RemoteException;

    /**
     * returns the notification sound as a Uri
     * The sound Uri will return only if API level >= 26 (otherwise null is returned)
     * @param notificationKey - the key of notification to look up
     * @return the Uri of the notification sound
     */
    Uri getNotificationSound(String notificationKey) throws RemoteException;

    /**
     * Our implementation of the stub
     */
    abstract class NotificationListenerStub extends Binder implements INotificationListener {
        /**
         * Transaction codes shared by the stub's switch and the proxy's transact calls. Each must
         * be unique and at or above Binder's first call code, which is 1; the two sides must agree
         * on every value or calls reach the wrong method.
         */
        static final int TRANSACTION_getActiveNotifications = 1;
        static final int TRANSACTION_getImportance = 2;
        static final int TRANSACTION_getNotificationSound = 3;
        static final int TRANSACTION_registerCallback = 4;
        static final int TRANSACTION_dismissNotification = 5;
        static final int TRANSACTION_triggerNotificationAction = 6;
        static final int TRANSACTION_sendActionReply = 7;
        /**
         * Interface token. The proxy writes it first in every request, enforceInterface checks it
         * in the stub, INTERFACE_TRANSACTION returns it, and the constructor registers this object
         * under it for local lookup.
         */
        private static final String DESCRIPTOR = "com.taldevo.services.notifications.INotificationListener";

        public NotificationListenerStub() {
            // Attaching under DESCRIPTOR is what lets queryLocalInterface in asInterface hand back
            // this very object to callers in the same process, so their calls skip parceling
            // entirely.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast IBinder into INotificationListener
         *
         * @param obj - the object to cast
         * @return the INotificationListener from the IBinder
         */
        public static INotificationListener asInterface(IBinder obj) {
            // A null binder yields null rather than a proxy, so callers must check the result
            // before using it.
            if ((obj == null)) {
                return null;
            }
            // queryLocalInterface returns the attached object only when the binder lives in this
            // process; for a remote binder it returns null and a proxy is built around the raw
            // binder.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof INotificationListener))) {
                return ((INotificationListener) iin);
            }
            return new NotificationListenerProxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Runs on a binder thread of this process for each incoming call. Every case first lets
         * enforceInterface consume and check the token, then reads the arguments in exactly the
         * order the matching proxy method wrote them. writeNoException must come before any result
         * so the proxy's readException finds the status first. Codes not handled here go to
         * Binder's default handling.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws
                RemoteException {
            switch (code) {
                // The framework's query for the interface name carries no token, so no
                // enforceInterface here.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_getActiveNotifications: {
                    data.enforceInterface(DESCRIPTOR);
                    StatusBarNotification[] _result = this.getActiveNotifications();
                    reply.writeNoException();
                    // writeTypedArray records a null array as length -1, which createTypedArray on
                    // the proxy side turns back into null rather than an empty array.
                    reply.writeTypedArray(_result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_getImportance: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    int _result = this.getImportance(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getNotificationSound: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    Uri _result = this.getNotificationSound(_arg0);
                    reply.writeNoException();
                    // Nullable Parcelable convention: a flag of 1 followed by the Uri, or a lone 0
                    // for null. The proxy reads the flag before deciding whether to unparcel a
                    // Uri.
                    if ((_result != null)) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_registerCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    IBinder _arg0;
                    // readStrongBinder yields the caller's callback binder, or null if the caller
                    // wrote none; it is passed to registerCallback unchanged.
                    _arg0 = data.readStrongBinder();
                    this.registerCallback(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_dismissNotification: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    this.dismissNotification(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_triggerNotificationAction: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    this.triggerNotificationAction(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_sendActionReply: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    int _arg1;
                    _arg1 = data.readInt();
                    boolean _arg2;
                    // Booleans travel as ints; the proxy writes 1 or 0, and any non-zero value
                    // reads as true here.
                    _arg2 = 0 != data.readInt();
                    String _arg3;
                    _arg3 = data.readString();
                    this.sendActionReply(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * proxy used under the hood so we can use binder calls to call methods on the service
         */
        private static class NotificationListenerProxy implements INotificationListener {
            /**
             * Binder of the remote stub; every proxy method sends its request through this
             * object's transact.
             */
            private IBinder remote;

            NotificationListenerProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public StatusBarNotification[] getActiveNotifications() throws RemoteException {
                // Each proxy method follows one sequence: obtain pooled parcels, write the token
                // and arguments, transact with flag 0 (a blocking two-way call), call
                // readException to rethrow any exception the service reported, read the result,
                // and recycle both parcels in finally so they go back to the pool even when
                // transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                StatusBarNotification[] _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(NotificationListenerStub.TRANSACTION_getActiveNotifications,
                            _data,
                            _reply, 0);
                    _reply.readException();
                    // CREATOR rebuilds each StatusBarNotification from the reply; a recorded
                    // length of -1 yields null.
                    _result = _reply.createTypedArray(StatusBarNotification.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int getImportance(String notificationKey) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(notificationKey);
                    remote.transact(NotificationListenerStub.TRANSACTION_getImportance, _data,
                            _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public Uri getNotificationSound(String notificationKey) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                Uri _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(notificationKey);
                    remote.transact(NotificationListenerStub.TRANSACTION_getNotificationSound,
                            _data, _reply, 0);
                    _reply.readException();
                    // Mirrors the stub's flag: 0 means the service returned null, otherwise a Uri
                    // follows in the reply.
                    if ((0 != _reply.readInt())) {
                        _result = Uri.CREATOR.createFromParcel(_reply);
                    } else {
                        _result = null;
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
            @Override
            public void registerCallback(IBinder callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The callback travels as a strong binder reference, so the service receives a
                    // handle it can call back into this process through.
                    _data.writeStrongBinder(callback);
                    remote.transact(NotificationListenerStub.TRANSACTION_registerCallback,
                            _data,
                            _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void dismissNotification(String notificationKey) throws
                    RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(notificationKey);
                    remote.transact(NotificationListenerStub.TRANSACTION_dismissNotification,
                            _data,
                            _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void triggerNotificationAction(String notificationKey) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(notificationKey);
                    remote.transact(NotificationListenerStub.TRANSACTION_triggerNotificationAction, _data,
                            _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void sendActionReply(String notificationKey, int actionId, boolean
                    isNotificationContainerWearable,
                                        String reply) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // Arguments are written as key, action index, flag, text; the stub reads them
                    // back in that exact order, so reordering either side scrambles the values.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(notificationKey);
                    _data.writeInt(actionId);
                    // Encoded as 1 or 0 to match the stub's non-zero test.
                    _data.writeInt(((isNotificationContainerWearable) ? (1) : (0)));
                    _data.writeString(reply);
                    remote.transact(NotificationListenerStub.TRANSACTION_sendActionReply,
                            _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
