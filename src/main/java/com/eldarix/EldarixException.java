/*
 * Unchecked error the client throws when a request cannot be serialized, sent or completed.
 */
package com.eldarix;

public class EldarixException extends RuntimeException {
    public EldarixException(String message) {
        super(message);
    }

    public EldarixException(String message, Throwable cause) {
        super(message, cause);
    }
}
