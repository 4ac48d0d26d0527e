// Stand-in for the RFA Java client: a provider's command that could not be carried out.
package com.reuters.rfa.session.omm;

import com.reuters.rfa.common.Handle;
import com.reuters.rfa.common.Status;

public class OMMCmdErrorEvent extends BaseEvent {
    private final int cmdId;
    private final Status status;

    OMMCmdErrorEvent(Handle handle, int cmdId, Status status) {
        super(122, handle, null);
        this.cmdId = cmdId;
        this.status = status;
    }

    public int getCmdID() {
        return cmdId;
    }

    public Status getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return "OMMCmdErrorEvent{" + cmdId + ", " + status + "}";
    }
}
