/*
 * An API exception type for authentication failures that passes every constructor argument
 * unchanged to EldarixApiException.
 */
package com.eldarix;

/**
 * Authentication failure.
 */
public class EldarixAuthenticationException extends EldarixApiException {

    public EldarixAuthenticationException(String message, int statusCode, String requestId, String responseBody) {
        super(message, statusCode, requestId, responseBody);
    }
}
