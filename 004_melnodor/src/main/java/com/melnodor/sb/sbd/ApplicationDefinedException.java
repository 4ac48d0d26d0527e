/*
 * Signals that an application is already defined; the message is fixed text passed through
 * Msg.format.
 */
package com.melnodor.sb.sbd;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.util.Msg;

public class ApplicationDefinedException extends StreamBaseException {
    public ApplicationDefinedException() {
        super(Msg.format("Application has already been defined")); //$NON-NLS-1$
    }
}
