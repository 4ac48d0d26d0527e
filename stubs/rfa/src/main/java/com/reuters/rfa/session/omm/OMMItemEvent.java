// Stand-in for the RFA Java client: a response (refresh, update, status, ack) on a consumer's stream.
package com.reuters.rfa.session.omm;

import com.reuters.rfa.common.Handle;
import com.reuters.rfa.common.Token;
import com.reuters.rfa.omm.OMMMsg;

public class OMMItemEvent extends BaseEvent {
    private final OMMMsg msg;

    OMMItemEvent(Handle handle, Object closure, OMMMsg msg) {
        super(121, handle, closure);
        this.msg = msg;
    }

    public OMMMsg getMsg() {
        return msg;
    }

    @Override
    public String toString() {
        return "OMMItemEvent{" + msg + "}";
    }
}
