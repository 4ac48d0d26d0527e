// Stand-in for com.tibco.ftl.exceptions.FTLClientShutdownException of the FTL Java client: the client was shut down
// (its realm connection closed) while a call was under way.
package com.tibco.ftl.exceptions;

import com.tibco.ftl.FTLException;

public class FTLClientShutdownException extends FTLException {
    private static final long serialVersionUID = 1L;

    public FTLClientShutdownException(String message) {
        super(message);
    }
}
