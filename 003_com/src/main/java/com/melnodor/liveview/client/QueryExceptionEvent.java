/*
 * Carries the LiveViewException of a failed or lost query to the listener's exceptionRaised
 * method. The source is the query it concerns.
 */
package com.melnodor.liveview.client;

/**
 * A query failed, or its connection was lost.
 */
public class QueryExceptionEvent extends AbstractQueryEvent
{
    private static final long serialVersionUID = 1L;
    private final LiveViewException exception;

    public QueryExceptionEvent(Object source, LiveViewException exception)
    {
        super(source);
        this.exception = exception;
    }

    public LiveViewException getException()
    {
        return exception;
    }

    @Override
    public void dispatch(QueryListener listener)
    {
        listener.exceptionRaised(this);
    }

    @Override
    public String toString()
    {
        // Shows only the exception's message, not its type or its cause.
        return "QueryExceptionEvent: " + exception.getMessage();
    }
}
