package com.eldarix;

/**
 * An error status from the Eldarix API, with the status code, request id and raw body kept for
 * the caller.
 */
public class EldarixApiException extends EldarixException {
    private final int statusCode;
    private final String requestId;
    private final String responseBody;

    public EldarixApiException(String message, int statusCode, String requestId, String responseBody) {
        super(message);
        this.statusCode = statusCode;
        this.requestId = requestId;
        this.responseBody = responseBody;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getResponseBody() {
        return responseBody;
    }
}
