package com.melnodor.sb;

/**
 * Exception thrown when a requested feature is not implemented.
 *
 * @see UnsupportedOperationException
 */
public class NotImplementedException extends StreamBaseException
{
    /**
     * Creates a new NotImplementedException object.
     *
     * @param a_message Error message.
     *
     */
    public NotImplementedException(String a_message)
    {
        // All three constructors only forward to StreamBaseException; this class adds no state.
        super(a_message);
    }

    /**
     * Creates a new NotImplementedException object.
     *
     * @param a_message Error message.
     * @param a_cause Root cause for this exception.
     *
     */
    public NotImplementedException(String a_message, Throwable a_cause)
    {
        // Keeping the cause preserves the lower-level stack trace.
        super(a_message, a_cause);
    }

    /**
     * Creates a new NotImplementedException object.
     *
     * @param a_cause Root cause of this exception
     */
    public NotImplementedException(Throwable a_cause)
    {
        super(a_cause);
    }
}
