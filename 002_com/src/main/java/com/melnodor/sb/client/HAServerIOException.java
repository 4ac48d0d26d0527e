/*
 * Gives HA failures their own StreamBaseException subtype; each constructor only hands its
 * message, its cause or both to the superclass.
 */
package com.melnodor.sb.client;

import com.melnodor.sb.StreamBaseException;

/**
 * HA-specific exception.
 */
public class HAServerIOException extends StreamBaseException {

    public HAServerIOException(String message) {
        super(message);
    }

    public HAServerIOException(Throwable t) {
        super(t);
    }

    public HAServerIOException(String message, Throwable t) {
        super(message, t);
    }

}
