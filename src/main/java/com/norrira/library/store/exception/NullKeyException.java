package com.norrira.library.store.exception;

/**
 * Thrown if key is null
 *
 */

public class NullKeyException extends RuntimeException {

    public NullKeyException() {
        // Thrown by the store before any query when a key is null.
        super("The Key must not be null.");
    }
}
