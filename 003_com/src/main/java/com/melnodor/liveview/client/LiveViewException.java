package com.melnodor.liveview.client;

/**
 * A failure reported by the LiveView client or server: a connection that cannot be made or was lost, a
 * request the server refused, a query that failed.
 */
public class LiveViewException extends Exception
{
    private static final long serialVersionUID = 1L;
    private final LiveViewExceptionType type;

    public LiveViewException(LiveViewExceptionType type, String message, Throwable cause)
    {
        super(message, cause);
        this.type = type;
    }

    public LiveViewException(String message)
    {
        this(LiveViewExceptionType.SERVER_ERROR, message, null);
    }

    public LiveViewExceptionType getType()
    {
        return type;
    }
}
