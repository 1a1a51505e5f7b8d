/*
 * Closes a cursor if it is non-null and still open, swallowing any exception from close.
 */
package com.norrira.library.common.store.util;

import android.database.Cursor;

public class CursorUtil {

    public static void closeQuietly(Cursor cursor) {
        try {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception ignored) {
        }
    }
}
