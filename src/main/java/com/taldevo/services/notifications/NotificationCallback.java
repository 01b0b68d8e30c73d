/*
 * Defines the binder interface through which the notification listener pushes posted and removed
 * notifications, with a hand-written stub and proxy in the AIDL pattern. The proxy flattens each
 * call into a Parcel (the interface token, then a presence flag and the object for each argument)
 * and transacts it under a fixed code. The stub's onTransact checks the token, reads the arguments
 * back in the same order and calls the abstract methods a subclass implements. asInterface returns
 * the local object when caller and stub share a process, and a proxy otherwise. Codes and argument
 * order must match on both ends.
 */
package com.taldevo.services.notifications;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.service.notification.StatusBarNotification;

/**
 * Interface for the callback binder that NotificationListenerService calls on notification events
 *
 * @see INotificationListener#registerCallback(IBinder)
 */
public interface NotificationCallback extends IInterface {
    /**
     * A notification was posted
     *
     * @param sbn       - the posted notification
     * @param largeIcon - the notification's large icon, or null
     * @throws RemoteException
     */
    void onNotificationPosted(StatusBarNotification sbn, Bitmap largeIcon) throws RemoteException;

    /**
     * A notification the listener had cached was removed
     *
     * @param sbn - the removed notification
     * @throws RemoteException
     */
    void onNotificationRemoved(StatusBarNotification sbn) throws RemoteException;

    /**
     * Our implementation of the stub
     */
    abstract class NotificationCallbackStub extends Binder implements NotificationCallback {
        /**
         * The proxy sends these codes and the stub switches on them, so they must stay distinct
         * and equal on both ends; 1 is the first value Binder leaves for user calls.
         */
        static final int TRANSACTION_onNotificationPosted = 1;
        static final int TRANSACTION_onNotificationRemoved = 2;
        /**
         * Written first in every call and checked by enforceInterface; it is also the name
         * attachInterface registers the local object under.
         */
        private static final String DESCRIPTOR = "com.taldevo.services.notifications.NotificationCallback";

        public NotificationCallbackStub() {
            // Registers this object under DESCRIPTOR, so queryLocalInterface on this binder
            // returns it directly and calls in the same process skip parceling.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast IBinder into NotificationCallback
         *
         * @param obj - the object to cast
         * @return the NotificationCallback from the IBinder
         */
        public static NotificationCallback asInterface(IBinder obj) {
            // A null binder gives null rather than a proxy.
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A local implementation is returned as it is, so its methods are called directly with
            // no Parcel.
            if (((iin != null) && (iin instanceof NotificationCallback))) {
                return ((NotificationCallback) iin);
            }
            // A binder from another process gets wrapped, so each method call becomes a
            // transact().
            return new NotificationCallbackProxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws
                RemoteException {
            switch (code) {
                // INTERFACE_TRANSACTION is the system's request for the descriptor; answering it
                // lets the other side check which interface this binder implements.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onNotificationPosted: {
                    // Rejects a Parcel whose leading token is not DESCRIPTOR, so a call meant for
                    // another interface is not misread as this one.
                    data.enforceInterface(DESCRIPTOR);
                    // Each Parcelable is preceded by a presence flag: 1 followed by the object, or
                    // 0 alone for null.
                    StatusBarNotification _arg0 = (0 != data.readInt())
                            ? StatusBarNotification.CREATOR.createFromParcel(data) : null;
                    // The read order must match the proxy's write order: the notification first,
                    // then the icon.
                    Bitmap _arg1 = (0 != data.readInt()) ? Bitmap.CREATOR.createFromParcel(data)
                            : null;
                    this.onNotificationPosted(_arg0, _arg1);
                    // Writes the no-error header that the proxy's readException() consumes, so the
                    // call returns normally on the sending side.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onNotificationRemoved: {
                    data.enforceInterface(DESCRIPTOR);
                    StatusBarNotification _arg0 = (0 != data.readInt())
                            ? StatusBarNotification.CREATOR.createFromParcel(data) : null;
                    this.onNotificationRemoved(_arg0);
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes other than these go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * proxy used under the hood so the service can call back through binder calls
         */
        private static class NotificationCallbackProxy implements NotificationCallback {
            /**
             * Every call is transacted on this binder, and asBinder() hands it back so the proxy
             * can be passed on as the binder it wraps.
             */
            private IBinder remote;

            NotificationCallbackProxy(IBinder remote) {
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
            public void onNotificationPosted(StatusBarNotification sbn, Bitmap largeIcon) throws
                    RemoteException {
                // Both Parcels come from a pool and go back to it in finally, even when transact
                // throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    writeNullable(_data, sbn);
                    writeNullable(_data, largeIcon);
                    // Flags 0 make the call synchronous: it blocks until the stub's onTransact has
                    // run and written its reply.
                    remote.transact(NotificationCallbackStub.TRANSACTION_onNotificationPosted,
                            _data, _reply, 0);
                    // Rethrows an exception written into the reply; after the stub's
                    // writeNoException it reads the header and returns.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onNotificationRemoved(StatusBarNotification sbn) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    writeNullable(_data, sbn);
                    remote.transact(NotificationCallbackStub.TRANSACTION_onNotificationRemoved,
                            _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Writes the presence flag and the object for one Parcelable. For example, a posted
             * notification with no large icon goes out as the token, 1, the notification, then 0.
             */
            private static void writeNullable(Parcel parcel, android.os.Parcelable value) {
                if (value != null) {
                    parcel.writeInt(1);
                    value.writeToParcel(parcel, 0);
                } else {
                    parcel.writeInt(0);
                }
            }
        }
    }
}
