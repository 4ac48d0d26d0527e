/*
 * Exception for HA failures that adds no behaviour; each constructor passes its arguments
 * unchanged to the matching StreamBaseException constructor.
 */
package com.melnodor.sb.sbd;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.util.LocatedItem;

/**
 * This exception represents an error in an HA system.
 */
public class HAException extends StreamBaseException
{
    /**
     * Shared message text that callers can use when an HA setup step fails.
     */
    public static final String HA_SETUP_MSG = "HA setup error";

    /**
     * The LocatedItem forms attach a location to the message or cause.
     */
    public HAException(LocatedItem loc, String msg, Throwable cause)
    {
        super(loc, msg, cause);
    }

    public HAException(LocatedItem loc, String msg)
    {
        super(loc, msg);
    }

    public HAException(LocatedItem loc, Throwable cause)
    {
        super(loc, cause);
    }

    public HAException(String aMessage, Throwable aCause)
    {
        super(aMessage, aCause);
    }

    public HAException(Throwable aCause)
    {
        super(aCause);
    }

    public HAException(String message)
    {
        super(message);
    }

}
