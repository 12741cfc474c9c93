/*
 * Rate-limit variant of EldarixApiException that forwards status code, request id and response
 * body unchanged.
 */
package com.eldarix;

public class EldarixRateLimitException extends EldarixApiException {
    public EldarixRateLimitException(String message, int statusCode, String requestId, String responseBody) {
        super(message, statusCode, requestId, responseBody);
    }
}
