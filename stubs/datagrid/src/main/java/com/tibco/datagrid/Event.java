// Stand-in for a table event: its type, the row before and after (PUT), before (DELETE, EXPIRED), or an error.
package com.tibco.datagrid;

public class Event {
    private final EventType type;
    private final Row previous;
    private final Row current;
    private final int errorCode;
    private final String errorDescription;

    Event(EventType type, Row previous, Row current, int errorCode, String errorDescription) {
        this.type = type;
        this.previous = previous;
        this.current = current;
        this.errorCode = errorCode;
        this.errorDescription = errorDescription;
    }

    public EventType getType() {
        return type;
    }

    public Row getPrevious() {
        return previous;
    }

    public Row getCurrent() {
        return current;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorDescription() {
        return errorDescription;
    }
}
