package com.melnodor.sb;

/**
 * An unchecked exception for invalid arguments to API methods that cannot declare a checked
 * StreamBaseException, such as constructors used in field initializers. The cause, when given,
 * is the StreamBaseException describing the problem.
 */
public class StreamBaseIllegalArgumentException extends IllegalArgumentException {

    private static final long serialVersionUID = 1L;

    public StreamBaseIllegalArgumentException(String message) {
        super(message);
    }

    public StreamBaseIllegalArgumentException(Throwable cause) {
        super(cause == null ? null : cause.getMessage(), cause);
    }

    public StreamBaseIllegalArgumentException(String message, Throwable cause) {
        super(message, cause);
    }
}
