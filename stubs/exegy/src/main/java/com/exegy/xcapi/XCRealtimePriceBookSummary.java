// Stand-in for XCAPI's price book container: depth, merged (aggregated) prices and implied prices are settings.
package com.exegy.xcapi;

public class XCRealtimePriceBookSummary extends XCContainer {
    private int depth;
    private boolean mergePrices;
    private int includeImplied;

    public XCRealtimePriceBookSummary(XCObject session, int slots, XCRealtimePriceBookSummaryListener listener) throws XCException {
        super(session, slots, listener);
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    public int getDepth() {
        return depth;
    }

    public void setMergePrices(boolean mergePrices) {
        this.mergePrices = mergePrices;
    }

    public boolean isMergePrices() {
        return mergePrices;
    }

    public void setIncludeImplied(int includeImplied) {
        this.includeImplied = includeImplied;
    }

    public int getIncludeImplied() {
        return includeImplied;
    }
}
