package com.melnodor.sb.jdbc;

import com.melnodor.sb.runtime.exceptions.EvalException;

/**
 * Interface to expect from user handler of errors.
 *
 */
public interface ErrorHandler {
    /**
     * Receives an evaluation error. The handler decides what to do with it.
     */
    void handleError(EvalException e);
}
