package com.eldarix;

/**
 * This extends EldarixException directly, so it carries no status code, request id or body.
 */
public class EldarixTimeoutException extends EldarixException {
    public EldarixTimeoutException(String message, Throwable cause) {
        super(message, cause);
    }
}
