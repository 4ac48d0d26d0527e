package com.melnodor.sb.operator.router;

import com.melnodor.sb.StreamBaseException;

/**
 *  Class used to wrap StreamBase exceptions that come out of the HA sendRequest
 *  call so the runtime exception conversion rules can be handled by
 *  the runtime itself.
 */
class StreamBaseExceptionWrapper extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public StreamBaseExceptionWrapper(StreamBaseException cause)
    {
        super(cause);
    }

    /**
     * The constructor accepts only a StreamBaseException as the cause, so the cast cannot fail.
     */
    StreamBaseException getStreamBaseException()
    {
        Throwable t = getCause();
        assert t != null;
        assert t instanceof StreamBaseException;
        return (StreamBaseException)t;
    }
}
