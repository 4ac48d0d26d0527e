// Stand-in for com.tibco.tibrv.TibrvMsgCallback of the Rendezvous Java API: receives the messages of a listener.
package com.tibco.tibrv;

public interface TibrvMsgCallback {
    void onMsg(TibrvListener listener, TibrvMsg msg);
}
