// Stand-in for the RFA Java client: the handle of a registration (a stream, a listener, a client session).
package com.reuters.rfa.common;

public interface Handle {
    boolean isActive();
}
