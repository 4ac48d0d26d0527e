/*
 * Exception type for failures during application generation. Its constructors take a message, a
 * message with a cause, or just a cause, and pass them to StreamBaseException.
 */
package com.melnodor.sb.appgen;

import com.melnodor.sb.StreamBaseException;

/**
 * signifies an exception occurred during App Generation
 */
public class AppGenerationException extends StreamBaseException {
    private static final long serialVersionUID = -2055202579365358132L;

    public AppGenerationException(String s) {
        super(s);
    }

    public AppGenerationException(String s, Throwable t) {
        super(s, t);
    }

    public AppGenerationException(Throwable t) {
        super(t);
    }
}
