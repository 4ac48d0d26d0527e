// Stand-in for XCAPI's XCSessionTicker.
package com.exegy.xcapi;

public class XCSessionTicker extends XCSessionBase {
    public XCSessionTicker(String address, String username, String password, XCSessionTickerListener listener) throws XCException {
        super(address, username, password, listener);
    }
}
