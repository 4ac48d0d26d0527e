// Stand-in for the RFA Java client: a consumer's connection to a provider ended.
package com.reuters.rfa.session.omm;

import com.reuters.rfa.common.Handle;

public class OMMInactiveClientSessionEvent extends BaseEvent {
    private final String clientHostName;

    OMMInactiveClientSessionEvent(Handle clientSession, String clientHostName) {
        super(126, clientSession, null);
        this.clientHostName = clientHostName;
    }

    public String getClientHostName() {
        return clientHostName;
    }

    @Override
    public String toString() {
        return "OMMInactiveClientSessionEvent{" + getHandle() + ", " + clientHostName + "}";
    }
}
