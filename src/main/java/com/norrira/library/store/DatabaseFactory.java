package com.norrira.library.store;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.sqlite.SQLiteDatabase;

import com.norrira.library.store.sqlite.KeyValueStore;
import com.norrira.library.store.sqlite.SqliteStore;

import java.io.File;

/**
 * Opens SQLite databases and wraps them as a KeyValueStore.
 *
 */

public class DatabaseFactory {

    /**
     * Creates or Opens a new SqliteStore with the given name.
     *
     * @param dbName  name of Database
     */
    public static KeyValueStore open(Context context, String dbName) {
        // Context.MODE_PRIVATE keeps the file readable only by this app; the file is placed in the
        // app's default database folder.
        SQLiteDatabase sqLiteDatabase = context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
        return wrap(sqLiteDatabase);
    }

    /**
     * Creates or Opens a new SqliteStore with the given name at the given path.
     *
     * @param fileName name of the file as database
     * @param dir      path to database
     */
    public static KeyValueStore openAt(Context context, final String dir, final String fileName) {
        // The wrapper reroutes the database path to dir/fileName; the name passed to
        // openOrCreateDatabase is ignored.
        ContextWrapper contextWrapper = new ContextWrapper(context) {
            @Override
            public File getDatabasePath(String name) {
                File file = new File(dir, fileName);
                // The parent folder is created on demand so opening never fails for a missing
                // directory.
                if (!file.getParentFile().exists())
                    file.getParentFile().mkdirs();
                return file;
            }

            @Override
            public SQLiteDatabase openOrCreateDatabase(String name, int mode,
                                                       SQLiteDatabase.CursorFactory factory) {
                // The mode and cursor factory are dropped here, so the file gets default access
                // rather than MODE_PRIVATE.
                return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name), null);
            }
        };
        SQLiteDatabase sqLiteDatabase = contextWrapper.openOrCreateDatabase(fileName, Context.MODE_PRIVATE, null);
        return wrap(sqLiteDatabase);
    }
    /**
     * The returned store shares the given database handle; closing it elsewhere breaks the store.
     */
    public static KeyValueStore wrap(SQLiteDatabase sqLiteDatabase) {
        return new SqliteStore(sqLiteDatabase);
    }
}
