/*
 * Writes debug messages under the "KVStore" tag, but only while the static enabled flag is true.
 */
package com.norrira.library.store.util;

import android.util.Log;

/**
 * A simple Logger class.
 *
 */
public class Logger {

    public static boolean enabled = false;


    public static void log(String message) {
        if (enabled) {
            Log.d("KVStore", message);
        }
    }
}
