package com.melnodor.sb;

/**
 * Thrown when a request asks for something this side does not support, such as an unknown packet
 * type.
 */
public class NotSupportedException extends StreamBaseException {

    private static final long serialVersionUID = 1L;

    public NotSupportedException(String message) {
        super(message);
    }
}
