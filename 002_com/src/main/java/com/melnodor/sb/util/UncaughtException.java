package com.melnodor.sb.util;

import com.melnodor.sb.StreamBaseException;

/**
 * An exception that wraps a problem that was not handled where it occurred
 */
public class UncaughtException extends StreamBaseException
{
    public UncaughtException(String a_message)
    {
        super(a_message);
    }

    /**
     * RaiseExceptionThread.join() passes the thrown Throwable here as the cause, with its message,
     * which may be null.
     */
    public UncaughtException(String a_message, Throwable a_cause)
    {
        super(a_message, a_cause);
    }
}
