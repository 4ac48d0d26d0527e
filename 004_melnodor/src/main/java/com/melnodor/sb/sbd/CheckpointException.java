/*
 * Exception for checkpoint failures; each constructor passes its message, cause, or both straight
 * to StreamBaseException.
 */
package com.melnodor.sb.sbd;

import com.melnodor.sb.StreamBaseException;

/**
 * Exceptions that arise from checkpoints.
 * 
 */
public class CheckpointException extends StreamBaseException {

    public CheckpointException(String message) {
        super(message);
    }

    public CheckpointException(String message, Throwable t) {
        super(message, t);
    }

    public CheckpointException(Throwable t) {
        super(t);
    }
}
