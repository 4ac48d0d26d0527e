package com.melnodor.sb.adapter.deutsche.exceptions;

/**
 * An <code>Exception</code> to indicate an error trying to resolve a currency pair into an active subscription
 */
public class InvalidSubscriptionException extends Exception {

    private static final long serialVersionUID = -9131219339163652449L;

    /**
     * Constructs a new InvalidSubscriptionException with the specified detail
     * message.
     *
     * @param message The detail message.
     */
    public InvalidSubscriptionException(String message) {
            // Only the message is kept and no cause is chained, so the message must identify the
            // failing pair.
            super(message);
    }
}
