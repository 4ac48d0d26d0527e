// Stand-in for XCAPI's XCRealtimeCommoditySummary container.
package com.exegy.xcapi;

public class XCRealtimeCommoditySummary extends XCContainer {
    public XCRealtimeCommoditySummary(XCObject session, int slots, XCRealtimeCommoditySummaryListener listener) throws XCException {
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
