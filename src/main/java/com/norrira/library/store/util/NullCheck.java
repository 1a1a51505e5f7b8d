package com.norrira.library.store.util;

/**
 * A simple delegate to check nullability
 *
 */


public class NullCheck {


    /**
     * Only null counts; an empty string passes.
     */
    public static boolean isNull(String arg) {
        return arg == null;
    }
}
