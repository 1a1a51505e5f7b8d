/*
 * Implements the key-value store on one SQLiteDatabase, where every table has ID, Key and Value
 * columns. Public calls check the key, and for put also the table, then run SQL through query or
 * execute, which log the statement before sending it to the database. Table names are
 * double-quoted by quoteIdentifier, while keys are bound as ? arguments. put calls keyExists to
 * choose between update and insert. Cursors are closed once read.
 */
package com.norrira.library.store.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norrira.library.store.exception.NullKeyException;
import com.norrira.library.store.exception.NullTableException;
import com.norrira.library.common.store.util.CursorUtil;
import com.norrira.library.store.util.Logger;
import com.norrira.library.store.util.NullCheck;

import java.util.ArrayList;
import java.util.List;

/**
 * Store data in SQLite
 *
 */

public class SqliteStore implements KeyValueStore {

    /**
     * These names must match the CREATE TABLE statement. get and search also read columns by
     * index, assuming the order ID, Key, Value.
     */
    private static final String KEY = "Key";
    private static final String VALUE = "Value";

    private SQLiteDatabase database;


    public SqliteStore(SQLiteDatabase sqLiteDatabase) {
        this.database = sqLiteDatabase;
    }


    @Override
    public void createTable(String tableName) {
        createTableIfMissing(tableName);
    }

    @Override
    public long put(String key, String value, String table) {
        requireKey(key);
        requireTable(table);

        // The return value means different things: an update gives the number of rows changed (for
        // example 1), and an insert gives the new row id, or -1 if the insert fails.
        if (keyExists(key, table)) {
            return updateRow(key, value, table);
        } else {
            return insertRow(key, value, table);
        }
    }

    @Override
    public int remove(String key, String table) {
        requireKey(key);
        // Deletes every row with this exact key and returns how many were removed, which is 0 when
        // the key is absent.
        return database.delete(quoteIdentifier(table), KEY + " = ?",
                new String[]{key});
    }

    @Override
    public String get(String key, String table) {
        requireKey(key);
        Cursor cursor = query("SELECT * FROM " + quoteIdentifier(table) + " WHERE " + KEY + " = ?", new String[]{key});
        String value = null;
        if (cursor != null) {
            if (cursor.moveToNext()) {
                // Index 2 is the Value column. Only the first matching row is read, so null is
                // returned when no row matches.
                value = cursor.getString(2);
            }
            CursorUtil.closeQuietly(cursor);
        }
        return value;
    }

    @Override
    public List<Entry> search(String key, String table) {
        requireKey(key);

        // Substring match: key "ab" finds "cab" and "abc". A % or _ inside the key also acts as a
        // wildcard, and SQLite's LIKE ignores ASCII case by default.
        Cursor cursor = query("SELECT * FROM " + quoteIdentifier(table) + " WHERE " + KEY + " LIKE ?", new String[]{"%" + key + "%"});
        // The result stays null only if the cursor is null. Otherwise the list is returned,
        // possibly empty.
        List<Entry> entries = null;
        if (cursor != null) {
            entries = new ArrayList<Entry>();
            while (cursor.moveToNext()) {
                Entry e = new Entry(cursor.getInt(0), cursor.getString(1), cursor.getString(2));
                entries.add(e);
            }
            CursorUtil.closeQuietly(cursor);
        }
        return entries;

    }

    /**
     * Ensures that the table exist otherwise creates table with the given name.
     */
    private void createTableIfMissing(String tableName) {
        if (!tableExists(tableName)) {
            execute("CREATE TABLE IF NOT EXISTS " + quoteIdentifier(tableName)
                            + " (ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," + KEY + " TEXT NOT NULL," + VALUE + " TEXT NOT NULL)",
                    new String[0]);
        }
    }

    private boolean tableExists(String tableName) {
        // The name is bound unquoted, since sqlite_master stores the raw table name that
        // quoteIdentifier wraps in quotes.
        Cursor c = query("SELECT COUNT(*) AS c FROM sqlite_master WHERE type='table' AND name= ?", new String[]{tableName});
        boolean exists = false;
        if (c != null) {
            if (c.moveToNext()) {
                int count = c.getInt(0);
                if (count > 0) {
                    exists = true;
                }
            }
            CursorUtil.closeQuietly(c);
        }
        return exists;
    }

    private void requireKey(String key) {
        if (NullCheck.isNull(key)) {
            throw new NullKeyException();
        }
    }

    private void requireTable(String table) {
        if (NullCheck.isNull(table)) {
            throw new NullTableException();
        }
    }

    private long insertRow(String key, String value, String table) {
        ContentValues values = new ContentValues();
        values.put(KEY, key);
        values.put(VALUE, value);
        return database.insert(quoteIdentifier(table), null, values);
    }

    private int updateRow(String key, String value, String table) {
        ContentValues values = new ContentValues();
        values.put(VALUE, value);

        // Only Value changes; the key and ID stay the same.
        return database.update(quoteIdentifier(table), values, KEY + " = ?",
                new String[]{key});
    }

    /**
     * Returns true if given key exists in given table
     */
    public boolean keyExists(String key, String table) {
        if (NullCheck.isNull(key)) {
            throw new NullKeyException();
        }
        Cursor cursor = query("SELECT * FROM " + quoteIdentifier(table) + " WHERE " + KEY + " = ?", new String[]{key});
        if (cursor != null) {
            try {
                // The finally block closes the cursor even when true is returned from inside the
                // try.
                if (cursor.moveToNext()) {
                    return true;
                }
            } finally {
                CursorUtil.closeQuietly(cursor);
            }
        }
        return false;
    }

    /**
     * Returns an open cursor, which the caller must close.
     */
    public Cursor query(String query, String[] args) {
        Logger.log(query);
        return database.rawQuery(query, args);
    }
    public void execute(String query, String[] args) {
        Logger.log(query);
        database.execSQL(query, args);
    }

    /**
     * Embedded quotes are doubled: my"tbl becomes "my""tbl", so the name stays one identifier.
     */
    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }
}
