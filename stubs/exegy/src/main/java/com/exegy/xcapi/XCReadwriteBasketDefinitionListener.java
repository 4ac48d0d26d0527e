// Stand-in for XCAPI's XCReadwriteBasketDefinitionListener: the events the plant sends to such a container or session.
package com.exegy.xcapi;

public interface XCReadwriteBasketDefinitionListener {
    void subscribe(XCEventSubscribe event);

    void basketDefnDelete(XCEventBasketDefnDelete event);

    void basketDefnRefresh(XCEventBasketDefnRefresh event);

    void basketDefnStatus(XCEventBasketDefnStatus event);
}
