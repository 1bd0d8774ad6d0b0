/*
 * Keeps pending events as rows of a key and JSON bytes in a private SQLite database: a opens it
 * from the agent's context, the two-argument a adds rows, d reads them all in rowid order, and e
 * deletes through a rowid. Every method locks the class, but d and e take the lock separately, so
 * inserts can land between a read and its delete.
 */
package com.cocos.analytics.b;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.cocos.analytics.CAAgent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONTokener;

import java.nio.charset.StandardCharsets;

/** The local store of events waiting for upload, in the agent's context. */
final class f {

    private static final String T = "events";
    private static SQLiteDatabase a = null;

    /**
     * Does nothing if the agent has no context yet. A failed open or create leaves the database
     * null, so b reports false.
     */
    static synchronized void a() {
        Context context = CAAgent.sharedInstance().getContext();
        if (context == null) {
            return;
        }
        try {
            a = context.openOrCreateDatabase("cocos_analytics.db", Context.MODE_PRIVATE, null);
            a.execSQL("CREATE TABLE IF NOT EXISTS " + T + " (k TEXT, v BLOB)");
        } catch (SQLException ex) {
            com.cocos.analytics.c.b.a(ex);
            a = null;
        }
    }

    static synchronized boolean b() {
        return a != null && a.isOpen();
    }

    static synchronized long c() {
        return DatabaseUtils.queryNumEntries(a, T);
    }

    static synchronized void a(String key, byte[] value) {
        ContentValues cv = new ContentValues();
        cv.put("k", key);
        cv.put("v", value);
        a.insert(T, null, cv);
    }

    /** Appends every stored value, parsed back into JSON, to out in insertion order; returns the last rowid read, or -1. */
    static synchronized long d(JSONArray out) {
        long last = -1;
        // Ordering by rowid keeps upload order equal to insertion order.
        Cursor cur = a.query(T, new String[] {"rowid", "v"}, null, null, null, null, "rowid");
        try {
            while (cur.moveToNext()) {
                // last advances before parsing, so a row that fails to parse still falls inside
                // the range that e deletes.
                last = cur.getLong(0);
                try {
                    out.put(new JSONTokener(new String(cur.getBlob(1), StandardCharsets.UTF_8)).nextValue());
                } catch (JSONException ex) {
                    com.cocos.analytics.c.b.a(ex);
                }
            }
        } finally {
            cur.close();
        }
        return last;
    }

    /** Deletes the records up to and including rowid last. */
    static synchronized void e(long last) {
        a.delete(T, "rowid <= ?", new String[] {String.valueOf(last)});
    }
}
