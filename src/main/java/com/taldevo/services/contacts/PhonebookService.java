/*
 * Exposes the contact queries as an RMI phonebook service. The constructor wraps this object in an
 * AndroidPhonebookServer registered on the given Bluetooth RMI server. start() begins watching
 * contacts, and each change ContactSource reports is forwarded through the OnContactChanged event.
 * The get methods answer by calling ContactSource's static lookups and replying through the
 * callback with an empty error_code on success or ContactDoesntExist otherwise. Every public
 * method is synchronized on this instance, so requests and change notifications run one at a time.
 */
package com.taldevo.services.contacts;

import android.content.Context;
import android.os.Handler;

import com.taldevo.AppLog;
import com.taldevo.swig.common.PhonebookErrors;
import com.taldevo.swig.common.StringWithErrorCallback;
import com.taldevo.swig.common.error_code;
import com.taldevo.swig.services.AndroidPhonebookServer;
import com.taldevo.swig.services.BluetoothRmiServer;
import com.taldevo.swig.services.IAndroidPhonebookRmiService;
import com.taldevo.swig.utils.Contact;
import com.taldevo.swig.utils.ContactCallback;
import com.taldevo.swig.utils.ContactChange;
import com.taldevo.swig.utils.ContactEntry;
import com.taldevo.swig.utils.ContactVector;
import com.taldevo.swig.utils.ContactVectorCallback;

public class PhonebookService extends IAndroidPhonebookRmiService implements ContactSource.ContactChangeListener {

    private static final String TAG = PhonebookService.class.getSimpleName();
    private final Context context;
    private ContactSource contactSource;

    private AndroidPhonebookServer server;

    public PhonebookService(Context context, BluetoothRmiServer rmiServer) {
        super();
        this.context = context;
        this.contactSource = new ContactSource();
        this.server = new AndroidPhonebookServer(this);
        this.server.init(rmiServer);
    }

    public synchronized void start() {
        AppLog.debug(TAG, "start");
        // new Handler() binds to the calling thread's Looper, so observer notifications and the
        // merge run on that thread.
        contactSource.start(context, new Handler(), this);
    }

    public synchronized void stop() {
        AppLog.debug(TAG, "stop");

        // The server is deleted before the contact watch stops; server is null afterwards.
        this.server.delete();
        this.server = null;

        contactSource.stop();
    }

    @Override
    public synchronized void onContactChanged(ContactEntry entry, ContactChange change) {
        // When getEvents returns null, the change is dropped rather than queued.
        IAndroidPhonebookRmiService.Events events = this.getEvents();
        if (events != null) {
            AppLog.debug(TAG, "OnContactChanged() invoking signal for id=" + entry.getHandle());
            events.getOnContactChanged().call(entry, change);
        }
    }

    @Override
    public synchronized void getHeaders(ContactVectorCallback callback) {
        AppLog.debug(TAG, "getHeaders");

        ContactVector headers = ContactSource.getContactHeaders(context);
        if (null != headers) {
            callback.call(headers, new error_code());
        } else {
            // A failed header query also reports ContactDoesntExist, with an empty vector.
            callback.call(new ContactVector(), PhonebookErrors.getErrorCode(PhonebookErrors.ErrorCode.ContactDoesntExist.swigValue()));
        }
    }

    @Override
    public synchronized void getContactByNumber(String number, ContactCallback callback) {
        AppLog.debug(TAG, "getContactByNumber number=" + number);
        // Full contacts always include the photo when one exists.
        Contact fullContact = ContactSource.getContactByNumber(context, number, true);
        if (null != fullContact) {
            callback.call(fullContact, new error_code());
        } else {
            callback.call(new Contact(), PhonebookErrors.getErrorCode(PhonebookErrors.ErrorCode.ContactDoesntExist.swigValue()));
        }
    }

    @Override
    public synchronized void getContactByHandle(String handle, ContactCallback callback) {
        AppLog.debug(TAG, "getContactByHandle handle=" + handle);
        Contact fullContact = ContactSource.getContactById(context, handle, true);
        if (null != fullContact) {
            callback.call(fullContact, new error_code());
        } else {
            callback.call(new Contact(), PhonebookErrors.getErrorCode(PhonebookErrors.ErrorCode.ContactDoesntExist.swigValue()));
        }
    }

    @Override
    public synchronized void getOwnNumber(StringWithErrorCallback callback) {
        String ownNumber = ContactSource.getOwnNumber(context);
        AppLog.debug(TAG, "getOwnNumber returning number=" + ownNumber);
        // A null own number is sent as an empty string with a success code.
        callback.call(ownNumber != null ? ownNumber : "", new error_code());
    }
}
