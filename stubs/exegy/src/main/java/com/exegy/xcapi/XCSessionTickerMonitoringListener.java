// Stand-in for XCAPI's XCSessionTickerMonitoringListener: the events the plant sends to such a container or session.
package com.exegy.xcapi;

public interface XCSessionTickerMonitoringListener {
    void sessionStatus(XCEventSessionStatus event);
}
