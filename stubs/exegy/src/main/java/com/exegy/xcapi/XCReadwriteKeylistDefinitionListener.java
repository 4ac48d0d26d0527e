// Stand-in for XCAPI's XCReadwriteKeylistDefinitionListener: the events the plant sends to such a container or session.
package com.exegy.xcapi;

public interface XCReadwriteKeylistDefinitionListener {
    void subscribe(XCEventSubscribe event);

    void keylistDefnDelete(XCEventKeylistDefnDelete event);

    void keylistDefnRefresh(XCEventKeylistDefnRefresh event);

    void keylistDefnStatus(XCEventKeylistDefnStatus event);
}
