/*
 * Checked StreamBaseException that SBDecipherImpl throws, so callers catching StreamBaseException
 * also catch failed deciphering.
 */
package com.melnodor.sb.util.security;

import com.melnodor.sb.StreamBaseException;

/**
 * A value could not be deciphered.
 */
public class DecipherException extends StreamBaseException {

    private static final long serialVersionUID = 1L;

    public DecipherException(String message, Throwable cause) {
        // Keeps the security runtime failure as cause, preserving its stack trace.
        super(message, cause);
    }
}
