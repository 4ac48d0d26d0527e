// Stand-in for BLPAPI's DuplicateCorrelationIDException (an unchecked exception, as BLPAPI's are).
package com.bloomberglp.blpapi;

public class DuplicateCorrelationIDException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public DuplicateCorrelationIDException(String message) {
        super(message);
    }
}
