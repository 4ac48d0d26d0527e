package com.melnodor.sb.containers;

/**
 * A container connection that cannot be parsed, resolved, registered or removed.
 */
public class ContainerConnectionException extends ContainerException {

    private static final long serialVersionUID = -2404417745542969812L;

    public ContainerConnectionException(String message) {
        super(message);
    }

    public ContainerConnectionException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * The message is followed by the connection it is about, e.g.
     * {@code Duplicated Container Connection: B.in=A.out}.
     */
    public ContainerConnectionException(String message, ContainerConnection connection) {
        super(connection == null ? message : message + ": " + connection);
    }
}
