/*
 * Stand-in for the phone's contacts provider (authority com.android.contacts), which Robolectric
 * lacks. It holds the contacts it is given and answers the two queries the receivers make:
 * PhoneLookup.CONTENT_FILTER_URI with a number (the rows whose number PhoneNumberUtils.compare
 * matches) and CommonDataKinds.Phone.CONTENT_URI (every row), with the columns asked for.
 */
package phone;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.List;

public class ContactsStandIn extends ContentProvider {
    private final List<String[]> contacts = new ArrayList<>();

    public void add(String name, String number) {
        contacts.add(new String[]{name, number});
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        boolean lookup = uri.toString().startsWith(PhoneLookup.CONTENT_FILTER_URI.toString());
        if (!lookup && !uri.equals(Phone.CONTENT_URI)) {
            return null;
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        for (int id = 1; id <= contacts.size(); id++) {
            String[] contact = contacts.get(id - 1);
            if (lookup && !PhoneNumberUtils.compare(uri.getLastPathSegment(), contact[1])) {
                continue;
            }
            MatrixCursor.RowBuilder row = cursor.newRow();
            for (String column : projection) {
                switch (column) {
                    case PhoneLookup._ID: row.add(id); break;
                    case PhoneLookup.DISPLAY_NAME: row.add(contact[0]); break;
                    case PhoneLookup.NUMBER: case Phone.NUMBER: row.add(contact[1]); break;
                    default: throw new IllegalArgumentException("no column " + column);
                }
            }
        }
        return cursor;
    }

    /**
     * Here getType gives null for every URI, and insert, delete and update store nothing,
     * returning null or 0. The real contacts provider reports MIME types and applies writes.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
