// Stand-in for XCAPI's XCStaticBasketConstituentListener: the events the plant sends to such a container or session.
package com.exegy.xcapi;

public interface XCStaticBasketConstituentListener {
    void basketConstituentRefresh(XCEventBasketConstituentRefresh event);

    void basketConstituentUpdateStatus(XCEventBasketConstituentUpdateStatus event);
}
