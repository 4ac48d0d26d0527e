// Stand-in for the ACTIV middleware's message: a status, the request it answers and its (in-process) body.
package com.activfinancial.middleware.system;

import com.activfinancial.middleware.StatusCode;

public class HeapMessage {
    private final StatusCode statusCode;
    private final RequestId requestId;
    private final Object body;

    public HeapMessage(StatusCode statusCode, RequestId requestId, Object body) {
        this.statusCode = statusCode;
        this.requestId = requestId;
        this.body = body;
    }

    public StatusCode getStatusCode() {
        return statusCode;
    }

    public RequestId getRequestId() {
        return requestId;
    }

    public Object getBody() {
        return body;
    }
}
