/*
 * Names each kind of LiveView failure and builds LiveViewException objects of that kind. The
 * message comes from filling the kind's pattern through MessageFormat.
 */
package com.melnodor.liveview.client;

import java.text.MessageFormat;

/**
 * The kinds of LiveView failures, each with the message pattern its arguments fill.
 */
public enum LiveViewExceptionType
{
    GENERAL_ERROR("{0}"),
    SERVER_ERROR("{0}"),
    CONNECTION_FAILED("Cannot connect to LiveView server {0}: {1}"),
    CONNECTION_LOST("Connection to LiveView server {0} lost"),
    NOT_CONNECTED("Not connected to a LiveView server"),
    INVALID_URI("Invalid LiveView URI {0}: {1}"),
    INVALID_GUID("{0}"),
    NO_SUCH_TABLE("No table {0}"),
    BAD_SCHEMA_DESCRIBING_TABLE("Bad schema describing the table: {0}"),
    SNAPSHOT_END_NOT_SEEN("The end of the snapshot was not seen within {0} ms"),
    TUPLE_UPDATE_FOR_A_MISSING_RESULT("Update for row {0} that is not in the result: {1}"),
    ;

    private final String pattern;

    LiveViewExceptionType(String pattern)
    {
        this.pattern = pattern;
    }

    public LiveViewException error(Object... args)
    {
        // Arguments fill {0}, {1} in order, so INVALID_URI.error("x", "bad") gives "Invalid
        // LiveView URI x: bad". Numbers are formatted for the locale, so 30000 may show as
        // "30,000".
        return new LiveViewException(this, MessageFormat.format(pattern, args), null);
    }

    public LiveViewException error(Throwable cause, Object... args)
    {
        // When no arguments are given, the cause's message fills {0}.
        Object[] a = args.length > 0 ? args : new Object[] { cause.getMessage() };
        return new LiveViewException(this, MessageFormat.format(pattern, a), cause);
    }

    /**
     * A general error wrapping the cause.
     */
    public static LiveViewException error(Throwable cause)
    {
        // String.valueOf turns a null cause message into the text "null".
        return new LiveViewException(GENERAL_ERROR, String.valueOf(cause.getMessage()), cause);
    }
}
