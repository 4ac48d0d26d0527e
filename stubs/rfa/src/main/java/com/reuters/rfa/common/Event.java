// Stand-in for the RFA Java client: an event delivered to a Client (type 2 timer, 121 item, 122-126 provider events).
package com.reuters.rfa.common;

public interface Event {
    int getType();

    Handle getHandle();

    Object getClosure();
}
