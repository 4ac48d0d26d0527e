package com.melnodor.sb;

/**
 * Exception thrown when parsing fails.
 */
public class ParsingException extends ApplicationValidationException
{
    /**
     * Creates a new ParsingException object.
     *
     * @param a_message Error message.
     *
     */
    public ParsingException(String a_message)
    {
        // As an ApplicationValidationException, handlers for validation failures also catch parse
        // failures.
        super(a_message);
    }

    /**
     * Creates a new ParsingException object.
     *
     * @param a_message Error message.
     * @param a_cause Root cause for this exception.
     *
     */
    public ParsingException(String a_message, Throwable a_cause)
    {
        // Keeps the cause so the original parse error is reported.
        super(a_message, a_cause);
    }

    /**
     * Creates a new ParsingException object.
     *
     * @param a_cause Root cause of this exception
     */
    public ParsingException(Throwable a_cause)
    {
        super(a_cause);
    }
}
