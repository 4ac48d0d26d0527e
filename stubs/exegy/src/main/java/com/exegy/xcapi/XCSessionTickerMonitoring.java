// Stand-in for XCAPI's XCSessionTickerMonitoring.
package com.exegy.xcapi;

public class XCSessionTickerMonitoring extends XCSessionBase {
    public XCSessionTickerMonitoring(String address, String username, String password, XCSessionTickerMonitoringListener listener) throws XCException {
        super(address, username, password, listener);
    }
}
