// Stand-in for the ACTIV middleware's checked exception.
package com.activfinancial.middleware.activbase;

public class MiddlewareException extends Exception {
    private static final long serialVersionUID = 1L;

    private final com.activfinancial.middleware.StatusCode statusCode;

    public MiddlewareException(String message) {
        this(com.activfinancial.middleware.StatusCode.STATUS_CODE_FAILURE, message);
    }

    public MiddlewareException(com.activfinancial.middleware.StatusCode statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    public com.activfinancial.middleware.StatusCode getStatusCode() {
        return statusCode;
    }
}
