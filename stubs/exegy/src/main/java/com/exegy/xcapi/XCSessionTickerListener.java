// Stand-in for XCAPI's XCSessionTickerListener: the events the plant sends to such a container or session.
package com.exegy.xcapi;

public interface XCSessionTickerListener {
    void sessionStatus(XCEventSessionStatus event);
}
