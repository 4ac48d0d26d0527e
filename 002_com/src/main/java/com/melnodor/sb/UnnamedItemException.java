package com.melnodor.sb;

/**
 * Class <code>UnnamedItemException</code> is a specialization of
 * {@link SemanticValidationException} that indicates an item was
 * encountered that has had no name defined for it.
 *
 * @see SemanticValidationException
 */
public class UnnamedItemException extends SemanticValidationException {

    /**
     * Defines a new <code>UnnamedItemException</code> to report the indicated
     * <code>message</code>.
     *
     * @param message
     *            hint to what specifically was wrong
     */
    public UnnamedItemException(String message) {
        // Only the message is passed on; this exception adds no state of its own.
        super(message);
    }

}
