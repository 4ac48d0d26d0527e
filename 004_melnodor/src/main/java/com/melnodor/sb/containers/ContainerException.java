package com.melnodor.sb.containers;

import com.melnodor.sb.StreamBaseException;

/**
 * A failure to create, start, stop, connect or look up a container.
 */
public class ContainerException extends StreamBaseException {

    private static final long serialVersionUID = 4387771016380455617L;

    public ContainerException(String message) {
        super(message);
    }

    public ContainerException(String message, Throwable cause) {
        super(message, cause);
    }

    public ContainerException(Throwable cause) {
        super(cause);
    }
}
