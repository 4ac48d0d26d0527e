// Stand-in for the RFA Java client: a provider's acceptance of a client session.
package com.reuters.rfa.session.omm;

import com.reuters.rfa.common.Handle;
import com.reuters.rfa.common.Token;
import com.reuters.rfa.omm.OMMMsg;

public class OMMClientSessionIntSpec {
    private Handle clientSessionHandle;

    public void setClientSessionHandle(Handle clientSessionHandle) {
        this.clientSessionHandle = clientSessionHandle;
    }

    public Handle getClientSessionHandle() {
        return clientSessionHandle;
    }
}
