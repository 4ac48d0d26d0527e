// Stand-in for XCAPI's XCRealtimeEquitySummary container.
package com.exegy.xcapi;

public class XCRealtimeEquitySummary extends XCContainer {
    public XCRealtimeEquitySummary(XCObject session, int slots, XCRealtimeEquitySummaryListener listener) throws XCException {
        super(session, slots, listener);
    }

    private int maxQuoteRate;

    /** The most quotes a second a symbol sends (0: all). */
    public void setMaxQuoteRate(int maxQuoteRate) {
        this.maxQuoteRate = maxQuoteRate;
    }

    public int getMaxQuoteRate() {
        return maxQuoteRate;
    }
}
