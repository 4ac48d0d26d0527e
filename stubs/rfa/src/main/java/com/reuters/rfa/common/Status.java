// Stand-in for the RFA Java client: the status of a listener or of a command.
package com.reuters.rfa.common;

public class Status {
    private final int state;
    private final int statusCode;
    private final String statusText;

    public Status(int state, int statusCode, String statusText) {
        this.state = state;
        this.statusCode = statusCode;
        this.statusText = statusText;
    }

    public Integer getState() {
        return state;
    }

    public Integer getStatusCode() {
        return statusCode;
    }

    public String getStatusText() {
        return statusText;
    }

    @Override
    public String toString() {
        return "Status{state: " + state + ", code: " + statusCode + ", text: " + statusText + "}";
    }
}
