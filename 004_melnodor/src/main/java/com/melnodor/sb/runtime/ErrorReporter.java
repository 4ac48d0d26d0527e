package com.melnodor.sb.runtime;

import com.melnodor.sb.runtime.exceptions.EvalException;

/**
 * Takes the errors raised while tuples are processed.
 */
public interface ErrorReporter {
    void reportError(EvalException e);
}
