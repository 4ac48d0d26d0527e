// Stand-in for BLPAPI's NotFoundException (an unchecked exception, as BLPAPI's are).
package com.bloomberglp.blpapi;

public class NotFoundException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public NotFoundException(String message) {
        super(message);
    }
}
