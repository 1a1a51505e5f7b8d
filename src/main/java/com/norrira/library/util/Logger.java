/*
 * Thin wrappers over android.util.Log at debug, info, warn and error levels, all under the one tag
 * Norrira.
 */
package com.norrira.library.util;

import android.util.Log;

public class Logger {

    private static final String TAG = "Norrira";

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }
}
