// Stand-in for the RFA Java client: the receiver of events an EventQueue dispatches.
package com.reuters.rfa.common;

public interface Client {
    void processEvent(Event event);
}
