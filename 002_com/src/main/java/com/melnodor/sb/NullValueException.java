package com.melnodor.sb;

/**
 * Exception thrown if a value is retrieved from a field that is null.
 * You can use {@link Tuple#isNull(com.melnodor.sb.Schema.Field)} to ensure that a field is actually not null before trying to
 * access its contents.
 */
public class NullValueException extends TupleException
{
    /**
     * Creates a new NullValueException object.
     *
     * @param a_message Error message.
     *
     */
    public NullValueException(String a_message)
    {
        // ReadOnlyTupleRep builds this message with the field name in quotes.
        super(a_message);
    }

    /**
     * Creates a new NullValueException object.
     *
     * @param a_message Error message.
     * @param a_cause Root cause for this exception.
     *
     */
    public NullValueException(String a_message, Throwable a_cause)
    {
        // Carries the cause so the underlying failure remains visible in the stack trace.
        super(a_message, a_cause);
    }

    /**
     * Creates a new NullValueException object.
     *
     * @param a_cause Root cause of this exception
     */
    public NullValueException(Throwable a_cause)
    {
        super(a_cause);
    }
}
