// Stand-in for the RFA Java client: the request message a consumer opens a stream with.
package com.reuters.rfa.session.omm;

import com.reuters.rfa.common.Handle;
import com.reuters.rfa.common.Token;
import com.reuters.rfa.omm.OMMMsg;

public class OMMItemIntSpec {
    private OMMMsg msg;

    public void setMsg(OMMMsg msg) {
        this.msg = msg;
    }

    public OMMMsg getMsg() {
        return msg;
    }
}
