// Stand-in for com.tibco.ftl.FTLException of the FTL Java client: a failed FTL call.
package com.tibco.ftl;

public class FTLException extends Exception {
    private static final long serialVersionUID = 1L;

    public FTLException(String message) {
        super(message);
    }

    public FTLException(String message, Throwable cause) {
        super(message, cause);
    }
}
