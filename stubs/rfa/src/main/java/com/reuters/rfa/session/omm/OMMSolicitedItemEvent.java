// Stand-in for the RFA Java client: a request of a client session to a provider.
package com.reuters.rfa.session.omm;

import com.reuters.rfa.common.Handle;
import com.reuters.rfa.common.Token;
import com.reuters.rfa.omm.OMMMsg;

public class OMMSolicitedItemEvent extends BaseEvent {
    private final OMMMsg msg;

    private final Token requestToken;

    OMMSolicitedItemEvent(Handle handle, Token requestToken, OMMMsg msg) {
        super(123, handle, null);
        this.requestToken = requestToken;
        this.msg = msg;
    }

    public Token getRequestToken() {
        return requestToken;
    }

    public OMMMsg getMsg() {
        return msg;
    }

    @Override
    public String toString() {
        return "OMMSolicitedItemEvent{" + msg + "}";
    }
}
