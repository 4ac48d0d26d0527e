// Stand-in for XCAPI's XCStaticTickerPlantLines container.
package com.exegy.xcapi;

public class XCStaticTickerPlantLines extends XCContainer {
    public XCStaticTickerPlantLines(XCObject session, int slots, XCStaticTickerPlantLinesListener listener) throws XCException {
        super(session, slots, listener);
    }
}
