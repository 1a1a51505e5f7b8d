package com.norrira.library.store.exception;

/**
 * Thrown if the table name passed to the store is null
 *
 */

public class NullTableException extends RuntimeException {

    public NullTableException() {
        // Raised when the argument passed to requireTable is null.
        super("The Key must not be null.");
    }
}
