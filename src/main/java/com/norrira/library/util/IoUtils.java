/*
 * Closes each non-null Closeable in turn, ignoring any exception so the rest still get closed.
 */
package com.norrira.library.util;

import java.io.Closeable;

public class IoUtils {

    public static void closeAll(Closeable... closeables) {
        for (Closeable closeable : closeables) {
            if (closeable == null) continue;
            try {
                closeable.close();
            } catch (Exception ignored) {
            }
        }
    }
}
