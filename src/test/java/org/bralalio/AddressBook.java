/*
 * An in-memory SQLite ContentProvider that tests register under the contacts authority in place of
 * the device's provider. install registers it and grants the contacts permissions. addContact
 * inserts a raw contact, then its name row and any further data rows, through the resolver. The
 * provider methods map the URI's first path segment onto the tables raw_contacts and data_rows and
 * onto two views, contacts and data, which derive display names and photo URIs from the data rows.
 * All state lives in the one database opened in onCreate.
 */
package org.bralalio;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The device's contacts provider (com.android.contacts) as far as the app uses it: Contacts,
 * RawContacts and Data, in SQLite. Each raw contact is a contact of its own with the same id; the
 * contact's name comes from its StructuredName row, its photo from its Photo row. Deleting raw
 * contacts removes their data, and so their contact.
 */
public class AddressBook extends ContentProvider {
    /**
     * Opened in onCreate, which setupContentProvider calls, so every other method may rely on it;
     * it lives as long as this provider instance.
     */
    private SQLiteDatabase db;

    /** Registers the provider, with the user's leave to read and write contacts. */
    static ContentResolver install() {
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        // Without the grant, the app's permission checks would stop it from reading or writing
        // contacts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    /** Adds a contact with that first name and these Data rows (mimetype, data1, ...); its id. */
    static String addContact(ContentResolver resolver, String name, String... rows) {
        // The insert has empty values; insert below passes account_name as the null-column hack so
        // such a row can be created. The returned URI's last segment is the raw id, which also
        // becomes the contact id.
        long raw = ContentUris.parseId(resolver.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
        // i starts at -2 so the first pass writes the StructuredName row; later passes take rows
        // in pairs. For rows = {Phone type, "5551234"}: i=-2 writes the name row, i=0 writes the
        // phone row with data1 "5551234", and i=2 ends the loop. An odd number of rows reaches
        // past the end of the array.
        for (int i = -2; i < rows.length; i += 2) {
            ContentValues values = new ContentValues();
            values.put("raw_contact_id", raw);
            values.put("mimetype", i < 0 ? StructuredName.CONTENT_ITEM_TYPE : rows[i]);
            // GIVEN_NAME is data2, so the contacts view's display_name is just the given name,
            // since data3 stays empty.
            values.put(i < 0 ? StructuredName.GIVEN_NAME : "data1", i < 0 ? name : rows[i + 1]);
            resolver.insert(ContactsContract.Data.CONTENT_URI, values);
        }
        return String.valueOf(raw);
    }

    @Override
    public boolean onCreate() {
        // A null path opens an in-memory database that vanishes with the provider.
        db = SQLiteDatabase.create(null);
        StringBuilder data = new StringBuilder();
        // Adds columns data1 to data15, the generic value columns of the Data table.
        for (int i = 1; i <= 15; i++) {
            data.append(", data").append(i).append(" TEXT");
        }
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, contact_id INTEGER, account_type TEXT, account_name TEXT)");
        db.execSQL("CREATE TABLE data_rows (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, contact_id INTEGER, mimetype TEXT, is_super_primary INTEGER" + data + ")");
        // The shared tail of two correlated subqueries: r is the outer raw_contacts row, and the
        // open quote is closed by the mimetype and the "'" that follow.
        String of = " FROM data_rows d WHERE d.contact_id = r._id AND mimetype = '";
        // display_name joins data2 and data3 with a space, trims the result, and becomes null when
        // both are empty: data2 "Ann" with no data3 gives "Ann " and then "Ann". photo_uri is the
        // contact URI followed by "/<id>/photo" when a Photo row exists, and null otherwise.
        db.execSQL("CREATE VIEW contacts AS SELECT _id, (SELECT nullif(trim(ifnull(data2, '') || ' ' || ifnull(data3, '')), '')" + of
                + StructuredName.CONTENT_ITEM_TYPE + "') AS display_name, (SELECT '" + ContactsContract.Contacts.CONTENT_URI + "/' || r._id || '/photo'"
                + of + Photo.CONTENT_ITEM_TYPE + "') AS photo_uri FROM raw_contacts r");
        // An inner join, so every data row carries its contact's display_name, and rows whose
        // contact is gone drop out.
        db.execSQL("CREATE VIEW data AS SELECT d.*, display_name FROM data_rows d JOIN contacts c ON c._id = d.contact_id");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        List<String> path = uri.getPathSegments();
        // Segment 1 is the contact id; the caller's selection, arguments and order are ignored
        // here, and the Photo data rows of that contact are returned.
        if (path.size() == 3) { // contacts/<id>/photo
            return db.query("data", projection, "contact_id = ? AND mimetype = ?", new String[] {path.get(1), Photo.CONTENT_ITEM_TYPE}, null, null, null);
        }
        // The first segment names the table or view, such as contacts, raw_contacts or data; an id
        // appended to the URI is ignored and the whole table is queried.
        return db.query(path.get(0), projection, selection, args, null, null, order);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (uri.getPathSegments().get(0).equals("data")) {
            // Each raw contact is its own contact, so contact_id is simply copied from
            // raw_contact_id.
            values.put("contact_id", values.getAsString("raw_contact_id"));
            return ContentUris.withAppendedId(uri, db.insert("data_rows", null, values));
        }
        // SQLite cannot insert a row with no columns, so empty values get account_name set to
        // null.
        long id = db.insert("raw_contacts", "account_name", values);
        // The id is only known after the insert, so the contact link is set in a second statement.
        db.execSQL("UPDATE raw_contacts SET contact_id = _id WHERE _id = " + id);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        // Every update goes to data_rows, whatever the URI.
        return db.update("data_rows", values, selection, args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        // Data URIs delete from data_rows; every other URI deletes raw contacts, which removes the
        // contacts built from them.
        int count = db.delete(uri.getPathSegments().get(0).equals("data") ? "data_rows" : "raw_contacts", selection, args);
        // Removes data rows left without a raw contact; the returned count covers only the first
        // delete.
        db.execSQL("DELETE FROM data_rows WHERE raw_contact_id NOT IN (SELECT _id FROM raw_contacts)");
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME types are given for any URI.
        return null;
    }
}
