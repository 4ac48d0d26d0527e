package com.melnodor.sb;

/**
 * Class <code>XmlParsingException</code> is a specialization of
 * {@link ParsingException} that indicates XML content could not be parsed.
 *
 * @see ParsingException
 */
public class XmlParsingException extends ParsingException {

    /**
     * Defines a new <code>XmlParsingException</code> to report the indicated
     * <code>message</code>.
     *
     * @param a_message
     *            hint to what specifically was wrong
     */
    public XmlParsingException(String a_message) {
        // The message goes unchanged to ParsingException.
        super(a_message);
    }

    /**
     * Defines a new <code>XmlParsingException</code> to report the indicated
     * <code>message</code> and an indication of the underlying error.
     *
     * @param a_message
     *            hint to what specifically was wrong
     * @param a_cause
     *            indicates the cause of the exception
     */
    public XmlParsingException(String a_message, Throwable a_cause) {
        // The underlying parser error is kept as the cause so it is reported along with the
        // message.
        super(a_message, a_cause);
    }

    /**
     * Defines a new <code>XmlParsingException</code> to report the indicated
     * <code>cause</code>.
     *
     * @param a_cause
     *            indicates the cause of the exception
     */
    public XmlParsingException(Throwable a_cause) {
        // This constructor wraps another exception when no message of its own is needed.
        super(a_cause);
    }
}
