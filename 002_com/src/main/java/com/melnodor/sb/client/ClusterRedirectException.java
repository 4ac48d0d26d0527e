/*
 * Declares a package-private StreamBaseException subclass whose three constructors pass a message,
 * a cause, or both straight to the superclass.
 */
package com.melnodor.sb.client;

import com.melnodor.sb.StreamBaseException;

class ClusterRedirectException extends StreamBaseException {
    public ClusterRedirectException(String message) {
        super(message);
    }

    public ClusterRedirectException(String message, Throwable cause) {
        super(message, cause);
    }

    public ClusterRedirectException(Throwable cause) {
        super(cause);
    }
}
