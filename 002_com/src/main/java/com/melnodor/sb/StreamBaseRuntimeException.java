/*
 * Unchecked exception whose message-only constructor turns a null message into an empty string.
 */
package com.melnodor.sb;

public class StreamBaseRuntimeException extends RuntimeException {

    public StreamBaseRuntimeException(String aMessage)
    {
        super(aMessage == null ?"" :aMessage);
    }

    public StreamBaseRuntimeException(String aMessage, Throwable cause)
    {
        super(aMessage, cause);
    }

    public StreamBaseRuntimeException(Throwable cause)
    {
        super(cause);
    }
}
