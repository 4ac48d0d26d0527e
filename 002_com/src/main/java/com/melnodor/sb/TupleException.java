package com.melnodor.sb;

/**
 * Tuple API Exception.
 */
public class TupleException extends StreamBaseException {
    /**
     * Constructs a TupleException.
     * @param a_message description of the exception
     */
    public TupleException(final String a_message) {
        // All three constructors only delegate to StreamBaseException; this class adds no state of
        // its own.
        super(a_message);
    }

    /**
     * Constructs a TupleException.
     * @param a_message description of the exception
     * @param a_cause cause of the exception
     */
    public TupleException(final String a_message, final Throwable a_cause) {
        super(a_message, a_cause);
    }

    /**
     * Constructs a TupleException.
     * @param a_cause cause of the exception
     */
    public TupleException(final Throwable a_cause) {
        super(a_cause);
    }
}
