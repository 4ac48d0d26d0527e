// Stand-in for the RFA Java client: a provider's interest in its listener.
package com.reuters.rfa.session.omm;

import com.reuters.rfa.common.Handle;
import com.reuters.rfa.common.Token;
import com.reuters.rfa.omm.OMMMsg;

public class OMMListenerIntSpec {
    private String listenerName = "";

    public void setListenerName(String listenerName) {
        this.listenerName = listenerName;
    }

    public String getListenerName() {
        return listenerName;
    }
}
