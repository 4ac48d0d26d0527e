package com.melnodor.sb.sbd;

import com.melnodor.sb.StreamBaseException;

/**
 * The request needs a running application, and none is running.
 */
public class NoSuchApplicationException extends StreamBaseException
{
    private static final long serialVersionUID = 1L;

    public NoSuchApplicationException(String message)
    {
        super(message);
    }
}
