package com.eldebex.smsparser3.activities;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.Robolectric;

/**
 * The phone's SMS inbox as the app reads it (content://sms/inbox), held in an in-memory SQLite
 * table so that the app's own selections, arguments and sort orders run as written.
 */
public class ParserSmsInbox extends ContentProvider {
    private SQLiteDatabase db;

    static ParserSmsInbox install() {
        return Robolectric.setupContentProvider(ParserSmsInbox.class, "sms");
    }

    void add(String address, String body, long date) {
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("body", body);
        values.put("date", date);
        db.insert("inbox", null, values);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE inbox (_id INTEGER PRIMARY KEY, thread_id INTEGER, address TEXT, body TEXT, date INTEGER, read INTEGER DEFAULT 0, type INTEGER DEFAULT 1)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        return db.query("inbox", projection, selection, args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return Uri.withAppendedPath(uri, String.valueOf(db.insert("inbox", null, values)));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update("inbox", values, selection, args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete("inbox", selection, args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
