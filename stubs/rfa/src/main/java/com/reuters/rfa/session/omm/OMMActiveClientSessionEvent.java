// Stand-in for the RFA Java client: a consumer connected to a provider's listener.
package com.reuters.rfa.session.omm;

import com.reuters.rfa.common.Handle;

public class OMMActiveClientSessionEvent extends BaseEvent {
    private final String clientHostName;

    OMMActiveClientSessionEvent(Handle clientSession, String clientHostName) {
        super(125, clientSession, null);
        this.clientHostName = clientHostName;
    }

    public String getClientHostName() {
        return clientHostName;
    }

    public Handle getClientSessionHandle() {
        return getHandle();
    }

    @Override
    public String toString() {
        return "OMMActiveClientSessionEvent{" + getHandle() + ", " + clientHostName + "}";
    }
}
