// Stand-in for the RFA Java client: a provider's message on a client's request stream.
package com.reuters.rfa.session.omm;

import com.reuters.rfa.common.Handle;
import com.reuters.rfa.common.Token;
import com.reuters.rfa.omm.OMMMsg;

public class OMMItemCmd {
    private OMMMsg msg;
    private Token token;

    public void setMsg(OMMMsg msg) {
        this.msg = msg;
    }

    public OMMMsg getMsg() {
        return msg;
    }

    public void setToken(Token token) {
        this.token = token;
    }

    public Token getToken() {
        return token;
    }
}
