/*
 * Signals an application that is not running; the given name becomes the exception message.
 */
package com.melnodor.sb.sbd;

import com.melnodor.sb.StreamBaseException;

public class ApplicationNotRunningException extends StreamBaseException {
    public ApplicationNotRunningException(String name) {
        super(name);
    }
}
