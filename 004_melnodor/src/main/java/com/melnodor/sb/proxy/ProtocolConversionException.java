/*
 * Exception for protocol conversion failures in the proxy package; its three constructors pass the
 * message, the cause or both straight to StreamBaseException, and EXCEPTION_CODE is fixed at 42.
 */
package com.melnodor.sb.proxy;

import com.melnodor.sb.StreamBaseException;

public class ProtocolConversionException extends StreamBaseException {
    public static final int EXCEPTION_CODE = 42;

    public ProtocolConversionException(String message) {
        super(message);
    }

    public ProtocolConversionException(Throwable cause) {
        super(cause);
    }

    public ProtocolConversionException(String message, Throwable cause) {
        super(message, cause);
    }
}
