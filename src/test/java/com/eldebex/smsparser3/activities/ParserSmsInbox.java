/*
 * A SQLite-backed content provider for tests. install() creates it and serves it under two
 * authorities, and add() seeds a message together with its address and thread rows. query, insert,
 * update and delete pass their arguments straight to whichever of the three tables the URI's last
 * segment picks. The tables exist only once onCreate has run, which setupContentProvider does, so
 * add must follow install.
 */
package com.eldebex.smsparser3.activities;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * The phone's SMS store as the app reads it: content://sms/inbox, and the conversation tables of
 * content://mms-sms (canonical-addresses, conversations), held in in-memory SQLite tables so that
 * the app's own selections, arguments and sort orders run as written.
 */
public class ParserSmsInbox extends ContentProvider {
    /**
     * Created empty on each onCreate and held only in memory, so each provider instance starts
     * with no rows.
     */
    private SQLiteDatabase db;

    public static ParserSmsInbox install() {
        // Creates the provider, calls its onCreate and registers it for the "sms" authority.
        ParserSmsInbox provider = Robolectric.setupContentProvider(ParserSmsInbox.class, "sms");
        ShadowContentResolver.registerProviderInternal("mms-sms", provider);
        return provider;
    }

    /** A received message; its sender gets a canonical address and a one-recipient thread. */
    public void add(String address, String body, long date) {
        // Used by the thread insert below, whose SQL has a single placeholder.
        String[] args = {address};
        // Inserts the address only if absent, so a repeat sender keeps one canonical id.
        db.execSQL("INSERT INTO canonical_addresses (address) SELECT ? WHERE NOT EXISTS (SELECT 1 FROM canonical_addresses WHERE address = ?)", new String[]{address, address});
        // Creates a thread for that address id unless one already lists it, giving each sender
        // exactly one thread.
        db.execSQL("INSERT INTO threads (recipient_ids) SELECT _id FROM canonical_addresses c WHERE address = ? AND NOT EXISTS (SELECT 1 FROM threads WHERE recipient_ids = c._id)", args);
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("body", body);
        values.put("date", date);
        // Looks up the sender's thread by joining threads to canonical_addresses;
        // simpleQueryForLong takes the first row's id.
        values.put("thread_id", db.compileStatement("SELECT t._id FROM threads t JOIN canonical_addresses c ON t.recipient_ids = c._id WHERE c.address = '" + address + "'").simpleQueryForLong());
        db.insert("inbox", null, values);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE inbox (_id INTEGER PRIMARY KEY, thread_id INTEGER, address TEXT, body TEXT, date INTEGER, read INTEGER DEFAULT 0, type INTEGER DEFAULT 1)");
        db.execSQL("CREATE TABLE canonical_addresses (_id INTEGER PRIMARY KEY, address TEXT)");
        db.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY, recipient_ids TEXT)");
        return true;
    }

    private static String table(Uri uri) {
        if ("canonical-addresses".equals(uri.getLastPathSegment())) return "canonical_addresses";
        if ("conversations".equals(uri.getLastPathSegment())) return "threads";
        return "inbox";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        return db.query(table(uri), projection, selection, args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The appended id is the new row id, or -1 when SQLite rejects the insert.
        return Uri.withAppendedPath(uri, String.valueOf(db.insert(table(uri), null, values)));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update(table(uri), values, selection, args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete(table(uri), selection, args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
