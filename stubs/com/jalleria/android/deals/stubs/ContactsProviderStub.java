/*
 * Stand-in for the phone's contacts provider (a device part), registered by its starter for
 * ContactsContract.AUTHORITY with Robolectric.setupContentProvider. It keeps contacts and their
 * phone and e-mail rows in SQLite and answers the two queries the library makes: the name filter
 * on Contacts.CONTENT_FILTER_URI and the rows of Data.CONTENT_URI. Its starter adds contacts with
 * insert on Contacts.CONTENT_URI and their rows with insert on Data.CONTENT_URI.
 */
package com.jalleria.android.deals.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class ContactsProviderStub extends ContentProvider {
    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT)");
        mDb.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, mimetype TEXT,"
                + " data1 TEXT, data2 INTEGER)");
        return true;
    }

    /** contacts/filter/TEXT: contacts with a word of the name starting with TEXT, any case. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        if (uri.getPathSegments().get(0).equals("data")) {
            return mDb.query("data", projection, selection, selectionArgs, null, null, sortOrder);
        }
        String text = uri.getLastPathSegment();
        return mDb.query("contacts", projection, "display_name LIKE ? OR display_name LIKE ?",
                new String[]{text + "%", "% " + text + "%"}, null, null, sortOrder);
    }

    /** Adds a contact (contacts) or one of its rows (data); returns its uri. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, mDb.insert(uri.getPathSegments().get(0), null, values));
    }

    @Override
    public String getType(Uri uri) {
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
