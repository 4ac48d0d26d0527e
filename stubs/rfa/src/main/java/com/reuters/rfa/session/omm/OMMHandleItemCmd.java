// Stand-in for the RFA Java client: a consumer's message on an open stream (a post).
package com.reuters.rfa.session.omm;

import com.reuters.rfa.common.Handle;
import com.reuters.rfa.common.Token;
import com.reuters.rfa.omm.OMMMsg;

public class OMMHandleItemCmd {
    private OMMMsg msg;
    private Handle handle;

    public void setMsg(OMMMsg msg) {
        this.msg = msg;
    }

    public OMMMsg getMsg() {
        return msg;
    }

    public void setHandle(Handle handle) {
        this.handle = handle;
    }

    public Handle getHandle() {
        return handle;
    }
}
