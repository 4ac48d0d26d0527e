// Stand-in for BLPAPI's InvalidConversionException (an unchecked exception, as BLPAPI's are).
package com.bloomberglp.blpapi;

public class InvalidConversionException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public InvalidConversionException(String message) {
        super(message);
    }
}
