package com.melnodor.sb.util;

/**
 * Why a connection or dequeue handle was closed: normally, because its peer went away, because
 * the server shuts down, or because of an error.
 */
public final class Status {

    public static final Status OK = new Status("OK", null);
    public static final Status CLOSED = new Status("CLOSED", null);
    public static final Status SHUTDOWN = new Status("SHUTDOWN", null);

    private final String name;
    private final String message;

    private Status(String name, String message) {
        this.name = name;
        this.message = message;
    }

    public static Status error(String message) {
        return new Status("ERROR", message);
    }

    public static Status error(Throwable t) {
        return error(t.getMessage() != null ? t.getMessage() : t.toString());
    }

    /** @return the error message, or null for a status that is no error */
    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return message == null ? name : name + ": " + message;
    }
}
