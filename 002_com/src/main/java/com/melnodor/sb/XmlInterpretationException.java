package com.melnodor.sb;

import com.melnodor.sb.util.LocatedItem;

/**
 * Class <code>XmlInterpretationException</code> is a specialization of
 * {@link SemanticValidationException} that indicates XML content could
 * not be interpreted.
 *
 * @see SemanticValidationException
 */
public class XmlInterpretationException
    extends SemanticValidationException {

    /**
     * Defines a new <code>XmlInterpretationException</code> to report the
     * indicated <code>message</code>.
     *
     * @param a_message
     *            hint to what specifically was wrong
     */
    public XmlInterpretationException(String a_message) {
        // The message goes unchanged to SemanticValidationException.
        super(a_message);
    }

    /**
     * Defines a new <code>XmlInterpretationException</code> to report the
     * indicated <code>message</code> and an indication of the underlying
     * error.
     *
     * @param a_message
     *            hint to what specifically was wrong
     * @param a_cause
     *            indicates the cause of the exception
     */
    public XmlInterpretationException(String a_message, Throwable a_cause) {
        // The underlying error is kept as the cause so it is reported along with the message.
        super(a_message, a_cause);
    }

    /**
     * Defines a new <code>XmlInterpretationException</code> to report the
     * indicated <code>cause</code>.
     *
     * @param a_cause
     *            indicates the cause of the exception
     */

    public XmlInterpretationException(Throwable a_cause) {
        // This constructor wraps another exception when no message of its own is needed.
        super(a_cause);
    }

    /**
     * Defines a new <code>XmlInterpretationException</code> at the given location, for example
     * the XML node that could not be interpreted.
     */
    public XmlInterpretationException(LocatedItem loc, String a_message) {
        super(loc, a_message);
    }

    public XmlInterpretationException(LocatedItem loc, Throwable a_cause) {
        super(loc, a_cause);
    }

}
