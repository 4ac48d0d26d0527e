// Stand-in for com.tibco.tibrv.TibrvException of the Rendezvous Java API: a failed call, with its error code.
package com.tibco.tibrv;

public class TibrvException extends Exception {
    private static final long serialVersionUID = 1L;

    public static final int INVALID_TRANSPORT = 7;
    public static final int INVALID_ARG = 8;
    public static final int NOT_INITIALIZED = 9;
    public static final int ARG_CONFLICT = 10;
    public static final int INVALID_SUBJECT = 19;
    public static final int DAEMON_NOT_CONNECTED = 22;
    public static final int CONVERSION_FAILED = 44;
    public static final int ID_IN_USE = 47;
    public static final int INVALID_QUEUE = 62;

    public int error;

    public TibrvException(String message, int error) {
        super(message);
        this.error = error;
    }
}
