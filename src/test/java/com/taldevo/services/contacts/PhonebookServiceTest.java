/*
 * Drives PhonebookService through a fake Contacts provider registered under the contacts
 * authority, after PcHost.connected brings up a PC session and the service is taken from
 * ServiceLocator. Helpers such as headers, byNumber, byHandle and ownNumber read the service's
 * callbacks right after each call, so every assertion relies on those callbacks having already
 * run. A ContactChangeCallback connected in setup records each change event as one string.
 * changed() posts a content notification and idles the host, so the requery and its events finish
 * before the events are checked. Tests change the provider's rows, photos and broken flag directly
 * between calls.
 */
package com.taldevo.services.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;

import com.taldevo.bluephone.PcHost;
import com.taldevo.locator.ServiceLocator;
import com.taldevo.swig.common.PhonebookErrors;
import com.taldevo.swig.common.StringWithErrorCallback;
import com.taldevo.swig.common.error_code;
import com.taldevo.swig.utils.Contact;
import com.taldevo.swig.utils.ContactCallback;
import com.taldevo.swig.utils.ContactChange;
import com.taldevo.swig.utils.ContactChangeCallback;
import com.taldevo.swig.utils.ContactEntry;
import com.taldevo.swig.utils.ContactVector;
import com.taldevo.swig.utils.ContactVectorCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PhonebookServiceTest {
    /**
     * The same code is expected both for a missing contact and for any query that throws.
     */
    private static final int NOT_FOUND = PhonebookErrors.ErrorCode.ContactDoesntExist.swigValue();
    private final Application app = RuntimeEnvironment.getApplication();
    private Contacts contacts;
    private PcHost host;
    private PhonebookService service;
    private final List<String> events = new ArrayList<>();

    /** The host's Contacts provider: phone rows, the phone lookup, contact photos. */
    public static class Contacts extends ContentProvider {
        /**
         * Every row in rows is stored in this column order; query finds projected columns and the
         * sort column by their index here.
         */
        static final String[] COLS = {Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.TYPE, Phone.LABEL,
                ContactsContract.RawContacts.VERSION};
        /**
         * One row per phone number, so a contact with two numbers has two rows with the same id,
         * as Zoe Adams has in setup.
         */
        final List<Object[]> rows = new ArrayList<>();
        final Map<Long, byte[]> photos = new HashMap<>();
        /**
         * When set, every query throws SQLiteException, standing for a provider the service cannot
         * read.
         */
        boolean broken;

        void add(long id, String name, String number, int type, String label, int version) {
            rows.add(new Object[]{id, name, number, type, label, version});
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            if (broken) throw new SQLiteException("database disk image is malformed");
            List<String> path = uri.getPathSegments();
            MatrixCursor cursor = new MatrixCursor(projection);
            // A URI of the form contacts/<id>/photo returns one row holding the stored bytes, or
            // an empty cursor when that id has no photo.
            if (path.get(0).equals("contacts") && path.get(2).equals("photo")) {
                byte[] photo = photos.get(Long.parseLong(path.get(1)));
                if (photo != null) cursor.addRow(new Object[]{photo});
                return cursor;
            }
            // phone_lookup/<number> matches rows that PhoneNumberUtils.compare judges equal to the
            // number, so "555-0111" finds both Alice and Bob.
            boolean lookup = path.get(0).equals("phone_lookup");
            // Only data/phones is accepted, either without a selection or selected by contact id.
            // Any other query throws, so a test fails if the service asks in some other way.
            if (!lookup && !(path.equals(Arrays.asList("data", "phones"))
                    && (selection == null || selection.equals(Phone.CONTACT_ID + " = ?")))) {
                throw new SQLiteException("unexpected query " + uri + " " + selection);
            }
            List<Object[]> hits = new ArrayList<>();
            for (Object[] r : rows) {
                if (lookup ? PhoneNumberUtils.compare((String) r[2], path.get(1))
                        : selection == null || r[0].toString().equals(args[0])) hits.add(r);
            }
            // The order must be a bare column name from COLS, and the hits are sorted ascending by
            // that column's value.
            if (order != null) {
                int col = Arrays.asList(COLS).indexOf(order);
                hits.sort(Comparator.comparing(r -> (Comparable) r[col]));
            }
            for (Object[] r : hits) {
                Object[] out = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    // A projected "_id" is served from the contact id column.
                    out[i] = r[Arrays.asList(COLS).indexOf(projection[i].equals("_id") ? Phone.CONTACT_ID : projection[i])];
                }
                cursor.addRow(out);
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Holds whatever the last callback delivered; a callback that never ran leaves both fields
     * null.
     */
    private static class Got extends ContactCallback {
        Contact contact;
        error_code ec;

        @Override
        public void call(Contact contact, error_code ec) {
            this.contact = contact;
            this.ec = ec;
        }
    }

    @Before
    public void pcConnects() {
        // Registering under ContactsContract.AUTHORITY sends the service's resolver queries to
        // this fake.
        contacts = Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // Rows are added out of id order, with Zoe's two numbers far apart, so the sorted headers
        // and merged numbers show that the service orders and groups the rows itself.
        contacts.add(4, "Alice", "555-0111", Phone.TYPE_MOBILE, null, 2);
        contacts.add(1, "Zoe Adams", "+1 555-0100", Phone.TYPE_MOBILE, null, 1);
        contacts.add(2, "Bob Brown", "555-0111", Phone.TYPE_HOME, null, 3);
        contacts.add(3, "Carol", "555-0122", Phone.TYPE_WORK, null, 1);
        contacts.add(1, "Zoe Adams", "555-0199", Phone.TYPE_CUSTOM, "Boat", 1);
        host = PcHost.connected(app);
        service = ServiceLocator.getInstance().get(PhonebookService.class);
        service.getEvents().getOnContactChanged().connect(new ContactChangeCallback() {
            @Override
            public void call(ContactEntry e, ContactChange change) {
                // Dropping the first 14 characters of the constant's name leaves the kind that the
                // assertions compare, such as ADDED or REMOVED.
                events.add(change.name().substring(14) + " " + e.getHandle() + " " + e.getName() + " v" + e.getVersion());
            }
        });
    }

    private String headers() {
        StringBuilder sb = new StringBuilder();
        service.getHeaders(new ContactVectorCallback() {
            @Override
            public void call(ContactVector v, error_code ec) {
                // The code comes first, followed by one ", handle name vversion" entry per header,
                // so a failed query yields only the code.
                sb.append(ec.value());
                for (int i = 0; i < v.size(); i++) {
                    sb.append(", ").append(v.get(i).getHandle()).append(' ').append(v.get(i).getName())
                            .append(" v").append(v.get(i).getVersion());
                }
            }
        });
        return sb.toString();
    }

    private Got byNumber(String number) {
        Got got = new Got();
        service.getContactByNumber(number, got);
        return got;
    }

    private Got byHandle(String handle) {
        Got got = new Got();
        service.getContactByHandle(handle, got);
        return got;
    }

    private String ownNumber() {
        String[] out = new String[1];
        service.getOwnNumber(new StringWithErrorCallback() {
            @Override
            public void call(String value, error_code ec) {
                // Value and code are joined by "/". A null value would print as the text null, so
                // the "/0" expected in the missing-number test means the service passes an empty
                // string.
                out[0] = value + "/" + ec.value();
            }
        });
        return out[0];
    }

    private static String numbers(Contact c) {
        StringBuilder sb = new StringBuilder();
        // Each number is written as number=label, in the order the number map yields its keys.
        for (String n : c.getNumbers().keys()) sb.append(n).append('=').append(c.getNumbers().get(n)).append(';');
        return sb.toString();
    }

    /** The provider's data changed: it notifies under the phone rows, as a row changes. */
    private void changed() {
        // Id 99 matches no row; the notification only has to fall under Phone.CONTENT_URI. A
        // notification on a child URI reaches an observer of that URI only if it was registered
        // for descendants.
        app.getContentResolver().notifyChange(ContentUris.withAppendedId(Phone.CONTENT_URI, 99), null);
        // Runs the queued work so that the requery and any events are done before the caller
        // asserts.
        PcHost.idle();
    }

    @Test
    public void pcReadsThePhonebook() {
        // An 8 by 6 PNG is stored as Zoe's photo, yet the contact is expected to report JPEG, so
        // the service re-encodes the image rather than passing the bytes on.
        Bitmap bitmap = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        contacts.photos.put(1L, png.toByteArray());

        // One header per contact, sorted by name, even though Zoe has two rows; the leading 0 is
        // the success code.
        assertEquals("0, 4 Alice v2, 2 Bob Brown v3, 3 Carol v1, 1 Zoe Adams v1", headers());

        Got zoe = byNumber("+1 555-0100");
        assertEquals(0, zoe.ec.value());
        assertEquals("1", zoe.contact.getHandle());
        assertEquals("Zoe Adams", zoe.contact.getName());
        assertEquals(1, zoe.contact.getVersion());
        // The mobile row shows "Mobile", and the custom-type row shows its own label "Boat".
        assertEquals("+1 555-0100=Mobile;555-0199=Boat;", numbers(zoe.contact));
        assertEquals("JPEG", zoe.contact.getImageType());
        assertTrue(zoe.contact.getImageData().size() > 0);

        // Two contacts share the number: the one with the lowest id, with its own numbers only.
        Got shared = byNumber("555-0111");
        // Alice (id 4) and Bob (id 2) share this number, and Bob's lower id wins.
        assertEquals("Bob Brown", shared.contact.getName());
        assertEquals("555-0111=Home;", numbers(shared.contact));

        Got carol = byHandle("3");
        assertEquals(0, carol.ec.value());
        assertEquals("Carol", carol.contact.getName());
        assertEquals("555-0122=Work;", numbers(carol.contact));
        // Carol has no stored photo, so the image data is null rather than empty.
        assertNull(carol.contact.getImageData());

        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setLine1Number("+15550142");
        assertEquals("+15550142/0", ownNumber());
    }

    @Test
    public void missingContactsAndFailedQueriesAreReportedAsErrors() {
        // An unknown number and an unknown handle both yield NOT_FOUND in the "Phonebook"
        // category, along with a contact object whose handle is null rather than a null contact.
        for (Got got : new Got[]{byNumber("555-0999"), byHandle("42")}) {
            assertEquals(NOT_FOUND, got.ec.value());
            assertEquals("Phonebook", got.ec.category().name());
            assertNull(got.contact.getHandle());
        }
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setLine1Number(null);
        assertEquals("/0", ownNumber());

        // A photo the decoder can't read: the contact comes without one.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        contacts.photos.put(3L, "not an image".getBytes());
        Got carol = byHandle("3");
        assertEquals(0, carol.ec.value());
        assertNull(carol.contact.getImageData());

        // With the provider throwing, the headers, number lookup and handle lookup each report
        // NOT_FOUND, and the headers string holds only the code.
        contacts.broken = true;
        assertEquals(String.valueOf(NOT_FOUND), headers());
        assertEquals(NOT_FOUND, byNumber("555-0111").ec.value());
        assertEquals(NOT_FOUND, byHandle("1").ec.value());
    }

    @Test
    public void pcHearsContactChanges() {
        contacts.add(5, "Eve", "555-0155", Phone.TYPE_MOBILE, null, 1);
        changed();
        assertEquals(Arrays.asList("ADDED 5 Eve v1"), events);

        events.clear();
        // Rows 1 and 4 are Zoe's two rows in setup order. Raising both versions gives one MODIFIED
        // event, not one per row.
        contacts.rows.get(1)[5] = 2; // Zoe's raw contact version
        contacts.rows.get(4)[5] = 2;
        changed();
        assertEquals(Arrays.asList("MODIFIED 1 Zoe Adams v2"), events);

        events.clear();
        // Events come from comparing with the previous snapshot, so a requery with nothing changed
        // sends none.
        changed(); // nothing that the PC sees changed
        assertEquals(Arrays.asList(), events);

        // Bob and Carol removed at once, Eve after them as well; Alice stays.
        contacts.rows.removeIf(r -> (long) r[0] == 2 || (long) r[0] == 3 || (long) r[0] == 5);
        changed();
        assertEquals(Arrays.asList("REMOVED 2 Bob Brown v3", "REMOVED 3 Carol v1", "REMOVED 5 Eve v1"), events);

        // A contact whose id sorts between cached ones gets its first number.
        events.clear();
        // With only ids 1 and 4 left, id 3 sorts between them. Reusing Carol's removed id still
        // reports ADDED, not MODIFIED.
        contacts.add(3, "Dan", "555-0133", Phone.TYPE_MOBILE, null, 1);
        changed();
        assertEquals(Arrays.asList("ADDED 3 Dan v1"), events);
    }

    @Test
    public void failedRequeryKeepsTheBaselineAndStopEndsReports() {
        // The failed requery after Carol's row is removed sends nothing and must keep the old
        // snapshot, so the next successful requery still reports her removal.
        contacts.broken = true;
        contacts.rows.removeIf(r -> (long) r[0] == 3);
        changed();
        assertEquals(Arrays.asList(), events);
        contacts.broken = false;
        changed();
        assertEquals(Arrays.asList("REMOVED 3 Carol v1"), events);

        events.clear();
        host.rmi().disconnect();
        PcHost.idle();
        // After the disconnect is processed, no observer remains on Phone.CONTENT_URI, and
        // emptying the provider then sends no events.
        assertTrue(shadowOf(app.getContentResolver()).getContentObservers(Phone.CONTENT_URI).isEmpty());
        contacts.rows.clear();
        changed();
        assertEquals(Arrays.asList(), events);
    }
}
