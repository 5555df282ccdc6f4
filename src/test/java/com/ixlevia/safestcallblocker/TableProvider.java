/*
 * Serves test tables through a content provider whose in-memory SQLite database is opened in
 * onCreate, so each provider instance starts empty. callLog and contacts register an instance
 * under the real authority and create its tables. The add and count helpers work on the database
 * directly, while app code reaches it through query and delete, which map the URI to a table and
 * an optional row id. Inserts and updates throw.
 */
package com.ixlevia.safestcallblocker;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.text.TextUtils;

import org.robolectric.Robolectric;

import java.util.List;

/**
 * Test data: the phone's call log and contacts as a content provider over an in-memory SQLite database.
 * A URI's first path segment names the table (calls, contacts, data); a numeric last segment is the _id.
 */
public class TableProvider extends ContentProvider {
    /**
     * Set by onCreate, which Robolectric's setupContentProvider runs before returning, so the
     * factories can create tables at once.
     */
    private SQLiteDatabase db;

    public static TableProvider callLog() {
        TableProvider provider = Robolectric.setupContentProvider(TableProvider.class, CallLog.AUTHORITY);
        provider.db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, date INTEGER,"
                + " duration INTEGER, type INTEGER, name TEXT, numberlabel TEXT)");
        return provider;
    }

    public static TableProvider contacts() {
        TableProvider provider = Robolectric.setupContentProvider(TableProvider.class, ContactsContract.AUTHORITY);
        provider.db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT)");
        provider.db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, data1 TEXT)");
        return provider;
    }

    public void addCall(String number, long date) {
        // Every call gets the same duration, type and label; _id is assigned in insert order, and
        // date alone orders calls in time.
        db.execSQL("INSERT INTO calls (number, date, duration, type, numberlabel) VALUES (?, ?, 10, 1, 'Mobile')",
                new Object[]{number, date});
    }

    public void addContact(long id, String name, String... numbers) {
        db.execSQL("INSERT INTO contacts (_id, display_name) VALUES (?, ?)", new Object[]{id, name});
        for (String number : numbers) {
            // One data row per number, each keyed to the contact's _id.
            db.execSQL("INSERT INTO data (contact_id, data1) VALUES (?, ?)", new Object[]{id, number});
        }
    }

    public int count(String table) {
        return (int) DatabaseUtils.queryNumEntries(db, table);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        return true;
    }

    private static String where(Uri uri, String selection) {
        String last = uri.getLastPathSegment();
        return TextUtils.isDigitsOnly(last) ? "_id = " + last : selection;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        List<String> path = uri.getPathSegments();
        // The first path segment is used unchanged as the table name, so it must be calls,
        // contacts or data.
        return db.query(path.get(0), projection, where(uri, selection), args, null, null, sortOrder);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete(uri.getPathSegments().get(0), where(uri, selection), args);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
