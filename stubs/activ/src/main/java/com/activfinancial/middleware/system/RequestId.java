// Stand-in for the ACTIV middleware's request id.
package com.activfinancial.middleware.system;

public class RequestId {
    private final long id;

    public RequestId(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    @Override
    public String toString() {
        return Long.toString(id);
    }
}
