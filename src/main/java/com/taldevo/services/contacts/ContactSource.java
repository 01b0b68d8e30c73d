/*
 * Reads contacts that have phone numbers from the Android contacts provider and turns them into
 * the swig Contact and ContactEntry types: header lists of id, name and version, full contacts
 * with labelled numbers and an optional JPEG photo, and lookups by id or by phone number. The
 * static lookups can be used without any setup. start() takes a snapshot of headers sorted by
 * contact id and registers an observer on the phone data URI. Each change notification re-queries
 * the headers, merges the old and new snapshots, reports added, modified and removed entries to
 * the listener, and then replaces the cache. stop() needs a prior start(), because it uses the
 * stored context and observer.
 */
package com.taldevo.services.contacts;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import com.taldevo.AppLog;
import com.taldevo.swig.common.ByteVector;
import com.taldevo.swig.utils.Contact;
import com.taldevo.swig.utils.ContactChange;
import com.taldevo.swig.utils.ContactEntry;
import com.taldevo.swig.utils.ContactVector;
import com.taldevo.swig.utils.PhoneNumberMap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

@TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
public class ContactSource {

    private static final String TAG = ContactSource.class.getSimpleName();

    /**
     * Restricts rows to contacts in visible groups. It is applied only below Android O, in both
     * queryContactList and getContactByNumber.
     */
    private static final String VISIBLE_GROUP_SELECTION = ContactsContract.Data.IN_VISIBLE_GROUP + "=1";

    /**
     * The header snapshot from the last query, in ascending contact id order.
     * updateContactRevisions replaces it whole after each merge.
     */
    private ContactVector cachedHeaders = new ContactVector();

    private Context context = null;

    private ContactObserver contactObserver;
    private ContactChangeListener listener;

    /**
     * Columns read by queryContactList. Their indices are looked up by name, so the order here
     * does not matter.
     */
    static final String[] HEADER_PROJECTION = new String[]{
            ContactsContract.Data.CONTACT_ID, // 0
            ContactsContract.Contacts.DISPLAY_NAME, // 1
            ContactsContract.RawContacts.VERSION
    };

    /**
     * Phone.CONTENT_URI yields one row per phone number, so queryContact gets several rows for one
     * contact and groups them.
     */
    static final String[] CONTACT_PROJECTION = new String[]{
            ContactsContract.Data.CONTACT_ID, // 0
            ContactsContract.Contacts.DISPLAY_NAME, // 1
            ContactsContract.CommonDataKinds.Phone.NUMBER, // 2
            ContactsContract.CommonDataKinds.Phone.LABEL,   // 3
            ContactsContract.CommonDataKinds.Phone.TYPE, // 4
            ContactsContract.RawContacts.VERSION
    };

    /**
     * getContactByNumber reads CONTACT_ID when the result has that column and otherwise falls back
     * to _ID.
     */
    static final String[] LOOKUP_PROJECTION = new String[]{
            ContactsContract.PhoneLookup._ID,
            ContactsContract.PhoneLookup.DISPLAY_NAME
    };

    /**
     * Runs updateContactRevisions on the thread of the handler passed to start, once per
     * notification; selfChange is ignored.
     */
    private class ContactObserver extends ContentObserver {

        public ContactObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            updateContactRevisions();
        }
    }

    /**
     * The context and listener are stored before the query and the registration because
     * updateContactRevisions uses both. notifyForDescendants is true, so changes under sub-URIs of
     * Phone.CONTENT_URI also trigger a merge.
     */
    public void start(Context context, Handler handler, ContactChangeListener listener) {
        this.context = context;
        this.listener = listener;
        // The cache must be ordered by CONTACT_ID, not by name, because the merge in
        // updateContactRevisions walks both lists in id order.
        cachedHeaders = queryContactList(this.context, ContactsContract.Data.CONTACT_ID);
        ContentResolver contentResolver = this.context.getContentResolver();
        contactObserver = new ContactObserver(handler);
        contentResolver.registerContentObserver(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, true, contactObserver);

    }

    /**
     * Unregistering stops further merges; the cache is left as it is.
     */
    public void stop() {
        context.getContentResolver().unregisterContentObserver(contactObserver);
        contactObserver = null;
    }

    /**
     * Returns null when the contact has no photo stream or the decoder cannot read the data. The
     * id is parsed as a long, so a non-numeric id throws NumberFormatException, which this method
     * does not catch.
     */
    @TargetApi(android.os.Build.VERSION_CODES.KITKAT)
    private static Bitmap loadContactPhoto(ContentResolver resolver, String id) {
        Bitmap photo = null;
        try (InputStream photoDataStream = ContactsContract.Contacts.openContactPhotoInputStream(resolver,
                ContentUris.withAppendedId(
                        ContactsContract.Contacts.CONTENT_URI, Long.parseLong(id)
                ))
        ) {
            if (photoDataStream != null) {
                photo = BitmapFactory.decodeStream(photoDataStream);
                // Data the decoder can't read gives null, and the contact goes without a photo.
                if (photo != null) {
                    AppLog.debug(TAG, "getContactPhoto(): photo dimensions=" + photo.getWidth() + "x" + photo.getHeight());
                }
            }
        } catch (IOException e) {
            AppLog.error(TAG, "getContactPhoto(): Exception ", e);
        }

        return photo;
    }


    /**
     * Builds one Contact from the rows of the first contact id the cursor returns, adding each
     * row's number and label to a PhoneNumberMap. Name, version and photo come from that first row
     * only. Returns null when no row matches or when a SQLiteException occurs.
     */
    @TargetApi(android.os.Build.VERSION_CODES.KITKAT)
    private static Contact queryContact(Context context,
                                        Uri uri,
                                        String selection,
                                        String[] selectionArgs,
                                        boolean isPhotoNeeded) {
        try {
        ContentResolver contentResolver = context.getContentResolver();

            try (Cursor cursor = contentResolver.query(
                    uri,
                    CONTACT_PROJECTION,
                    selection,
                    selectionArgs,
                    null)) {

                Contact contact = null;
                PhoneNumberMap numbers = null;

                int contactIdIndex = cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID);
                int contactNameIndex = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);

                int phoneNumberIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                int contactVersionIndex = cursor.getColumnIndex(ContactsContract.RawContacts.VERSION);

                int phoneNumberTypeIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
                int phoneNumberLabelIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL);

                // prevId is still null on the first row, but the comparison below runs only once a
                // contact exists, and by then prevId has been set.
                String prevId = null;
                String id = null;
                String name = null;
                int version = -1;

                while (cursor.moveToNext()) {
                    id = cursor.getString(contactIdIndex);
                    if (contact == null) {
                        contact = new Contact();
                        numbers = new PhoneNumberMap();

                        name = cursor.getString(contactNameIndex);
                        version = cursor.getInt(contactVersionIndex);
                        contact.setHandle(id);
                        contact.setName(name);
                        contact.setVersion(version);

                        if (isPhotoNeeded) {
                            Bitmap photo = loadContactPhoto(contentResolver, id);
                            if (photo != null) {
                                try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                                    // The decoded photo is re-encoded as JPEG at quality 100, and
                                    // the resulting bytes are copied one at a time into the
                                    // ByteVector.
                                    photo.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                                    byte[] imageBytes = baos.toByteArray();
                                    ByteVector imageData = new ByteVector();
                                    for (byte b : imageBytes) {
                                        // A byte widens to short with its sign, so byte 0xFF is
                                        // stored as -1 rather than 255.
                                        imageData.add(b);
                                    }

                                    contact.setImageData(imageData);
                                    contact.setImageType("JPEG");
                                    AppLog.debug(TAG, "getContact: id=" + id + ", photo size: " + imageData.size());
                                } catch (IOException e) {
                                    AppLog.warn(TAG, "getContact: Exception close outputstream");
                                } finally {
                                    // Recycled in finally, after the bytes are copied or the copy
                                    // fails, since the bitmap is not used again.
                                    photo.recycle(); // Free native memory
                                }
                            }
                        }
                    } else if (!prevId.equals(id)) {
                        // Only the rows of the first contact are read
                        AppLog.debug(TAG, "getContact: ignoring second contact with id=" + id);
                        break;
                    }
                    prevId = id;
                    String phoneNumber = cursor.getString(phoneNumberIndex);
                    int phoneNumberType = cursor.getInt(phoneNumberTypeIndex);
                    String phoneNumberLabel = cursor.getString(phoneNumberLabelIndex);
                    // getTypeLabel turns the TYPE code into display text, and for a custom type it
                    // uses the LABEL column instead.
                    CharSequence typeLabel = ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(),
                            phoneNumberType, phoneNumberLabel);
                    AppLog.debug(TAG, "getContact: id=" + id + ", name=" + name + ", version=" + version
                            + ", phone number= " + phoneNumber + ", label=" + typeLabel);
                    // When getTypeLabel gives null, an empty string is stored as the label.
                    numbers.set(phoneNumber, typeLabel != null ? typeLabel.toString() : "");
                }

                // numbers is set together with contact, so the map is attached after the loop with
                // every row collected.
                if (contact != null && numbers != null) {
                    contact.setNumbers(numbers);
                }
                return contact;
            }
        } catch (SQLiteException e) {
            AppLog.error(TAG, "getContact(): Exception", e);
            return null;
        }
    }

    /**
     * Binds the id as a selection argument, so every phone row of that contact is returned and
     * grouped by queryContact.
     */
    public static Contact getContactById(Context context, String id, boolean isPhotoNeeded) {
        AppLog.debug(TAG, "getContactById: id=" + id);
        String selection = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?";
        return queryContact(context, ContactsContract.CommonDataKinds.Phone.CONTENT_URI, selection,
                new String[]{id}, isPhotoNeeded);
    }

    /**
     * Works in two steps: the PhoneLookup filter URI matches the number, then the first match's id
     * is fully loaded through getContactById. Returns null when nothing matches or on a
     * SQLiteException. Uri.encode keeps characters such as '#' or '/' inside the path segment.
     */
    public static Contact getContactByNumber(Context context, String number, boolean isPhotoNeeded) {
        AppLog.debug(TAG, "getContactByNumber: number=" + number);
        ContentResolver contentResolver = context.getContentResolver();

        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));

        String selection = null;
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            selection = VISIBLE_GROUP_SELECTION;
        }
        try (Cursor cursor = contentResolver.query(
                uri,
                LOOKUP_PROJECTION,
                selection,
                null,
                ContactsContract.Data.CONTACT_ID)) {

            int contactIdIndex = cursor.getColumnIndex(ContactsContract.PhoneLookup.CONTACT_ID);
            int _idIndex = cursor.getColumnIndex(ContactsContract.PhoneLookup._ID);

            // Rows are sorted by CONTACT_ID, so when several contacts share the number, only the
            // one with the lowest id is returned.
            if (cursor.moveToNext()) {
                String contactId = cursor.getString(contactIdIndex == -1 ? _idIndex : contactIdIndex);
                AppLog.debug(TAG, "getContactByNumber: found contact id=" + contactId);
                return getContactById(context, contactId, isPhotoNeeded);
            }
        } catch (SQLiteException e) {
            AppLog.error(TAG, "getContactByNumber: Exception", e);
        }
        return null;
    }

    /**
     * Sorted by display name for callers, whereas start and updateContactRevisions request id
     * order for the merge.
     */
    public static ContactVector getContactHeaders(Context context) {
        return queryContactList(context, ContactsContract.Contacts.DISPLAY_NAME);
    }

    /**
     * Produces one ContactEntry per contact from the per-number rows by skipping a row whose id
     * equals the previous row's id. For example, ids 5, 5, 7 give entries 5 and 7. An empty cursor
     * gives an empty vector, and a SQLiteException gives null.
     */
    @TargetApi(android.os.Build.VERSION_CODES.KITKAT)
    private static ContactVector queryContactList(Context context, String sortOrder) {
        AppLog.debug(TAG, "getContactList");
        ContentResolver contentResolver = context.getContentResolver();
        ContactVector contacts = new ContactVector();

        String selection = null;
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            selection = VISIBLE_GROUP_SELECTION;
        }

        try (Cursor cursor = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                HEADER_PROJECTION, selection, null, sortOrder)) {

            if (cursor != null && cursor.getCount() > 0) {

                int contactIdIndex = cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID);
                int _idIndex = cursor.getColumnIndex(ContactsContract.Contacts._ID);
                int nameIndex = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
                int versionIndex = cursor.getColumnIndex(ContactsContract.RawContacts.VERSION);

                int id = -1;
                int oldId = -1;
                String name;
                int version;
                while (cursor.moveToNext()) {
                    id = cursor.getInt(contactIdIndex == -1 ? _idIndex : contactIdIndex);
                    if (oldId == id) {
                        continue;
                    }
                    // When a column is missing, the name becomes "" and the version becomes -1.
                    name = (nameIndex != -1 ? cursor.getString(nameIndex) : "");
                    version = (versionIndex != -1 ? cursor.getInt(versionIndex) : -1);
                    AppLog.verbose(TAG, "getContactList Name=" + name + ", id=" + id + ", version=" + version);
                    ContactEntry entry = new ContactEntry();
                    entry.setHandle(Integer.toString(id));
                    entry.setName(name);
                    entry.setVersion(version);
                    contacts.add(entry);
                    oldId = id;
                }
            }
            return contacts;
        } catch (SQLiteException e) {
            AppLog.error(TAG, "getContactList(): Exception ", e);
        }
        return null;
    }

    /**
     * getLine1Number may return null; PhonebookService sends null as an empty string.
     */
    public static String getOwnNumber(Context context) {
        TelephonyManager tMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tMgr.getLine1Number();
    }

    /**
     * Walks both id-ascending lists in step. For example, with cache [2,4,6] and new [1,4,7] where
     * 4's version changed: 1<2 adds 1; 4>2 removes 2; 4==4 reports modified; 7>6 removes 6 and
     * exhausts the cache; the tail loop then adds 7.
     */
    private void updateContactRevisions() {
        int oldIndex = 0;
        int newIndex = 0;
        int oldId;
        int newId;
        ContactVector newHeaders = queryContactList(context, ContactsContract.Data.CONTACT_ID);
        // When the query fails, the cache is kept and no events are sent, so the next notification
        // compares against the same snapshot.
        if (newHeaders == null) {
            AppLog.warn(TAG, "updateContactRevisions() Headers are null");
            return;
        }
        while (oldIndex < cachedHeaders.size() && newIndex < newHeaders.size()) {
            ContactEntry entry = newHeaders.get(newIndex);
            ContactEntry oldEntry = cachedHeaders.get(oldIndex);
            newId = Integer.parseInt(entry.getHandle());
            oldId = Integer.parseInt(oldEntry.getHandle());
            if (newId == oldId) {
                newIndex++;
                oldIndex++;
                if (entry.getVersion() != oldEntry.getVersion()) {
                    AppLog.debug(TAG, "updateContactRevisions() id=" + entry.getHandle() + " changed to version "
                            + entry.getVersion());
                    listener.onContactChanged(entry, ContactChange.CONTACTCHANGE_MODIFIED);
                }
            } else {
                if (newId < oldId) {
                    // In ascending lists a smaller new id is not in the cache: it was added.
                    AppLog.debug(TAG, "updateContactRevisions() contact added, id=" + entry.getHandle() + ", version=" + entry.getVersion()
                            + ", name=" + entry.getName());
                    listener.onContactChanged(entry, ContactChange.CONTACTCHANGE_ADDED);
                    newIndex++;
                } else {
                    // Several contacts may have been removed
                    while (newId > oldId) {
                        AppLog.debug(TAG, "updateContactRevisions() contact removed, id=" + oldId);
                        listener.onContactChanged(oldEntry, ContactChange.CONTACTCHANGE_REMOVED);
                        oldIndex++;
                        if (oldIndex >= cachedHeaders.size()) {
                            break;
                        }
                        oldEntry = cachedHeaders.get(oldIndex);
                        oldId = Integer.parseInt(oldEntry.getHandle());
                    }

                }
            }
        }
        // Remaining cached entries were removed
        while (oldIndex < cachedHeaders.size()) {
            ContactEntry entry = cachedHeaders.get(oldIndex);
            AppLog.debug(TAG, "updateContactRevisions() contact removed, id=" + entry.getHandle());
            listener.onContactChanged(entry, ContactChange.CONTACTCHANGE_REMOVED);
            oldIndex++;
        }
        while (newIndex < newHeaders.size()) {
            ContactEntry entry = newHeaders.get(newIndex);
            AppLog.debug(TAG, "updateContactRevisions() contact added, id=" + entry.getHandle() + ", version=" + entry.getVersion()
                    + ", name=" + entry.getName());
            listener.onContactChanged(entry, ContactChange.CONTACTCHANGE_ADDED);
            newIndex++;
        }
        // Replaced only after all events are sent, so the next merge compares against this
        // snapshot.
        cachedHeaders = newHeaders;
    }

    /**
     * Receives one call per added, modified or removed contact, on the observer's handler thread.
     */
    public interface ContactChangeListener {
        void onContactChanged(ContactEntry entry, ContactChange change);
    }


}
