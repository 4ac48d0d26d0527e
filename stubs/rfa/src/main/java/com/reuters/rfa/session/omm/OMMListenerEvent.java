// Stand-in for the RFA Java client: whether a provider's listener could listen on its port.
package com.reuters.rfa.session.omm;

import com.reuters.rfa.common.Handle;
import com.reuters.rfa.common.Status;

public class OMMListenerEvent extends BaseEvent {
    public static final int SUCCESS = 1, FAILURE = 2;

    private final String listenerName;
    private final Status status;

    OMMListenerEvent(Handle handle, String listenerName, Status status) {
        super(124, handle, null);
        this.listenerName = listenerName;
        this.status = status;
    }

    public String getListenerName() {
        return listenerName;
    }

    public Status getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return "OMMListenerEvent{" + listenerName + ", " + status + "}";
    }
}
