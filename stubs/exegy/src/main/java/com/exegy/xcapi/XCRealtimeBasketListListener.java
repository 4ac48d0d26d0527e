// Stand-in for XCAPI's XCRealtimeBasketListListener: the events the plant sends to such a container or session.
package com.exegy.xcapi;

public interface XCRealtimeBasketListListener {
    void subscribe(XCEventSubscribe event);

    void basketListRefresh(XCEventBasketListRefresh event);

    void basketListUpdate(XCEventBasketListUpdate event);
}
