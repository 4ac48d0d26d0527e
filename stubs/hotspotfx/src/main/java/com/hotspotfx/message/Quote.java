// Stand-in for the Hotspot FX API's Quote: one bid/offer pair of a multiway quote.
package com.hotspotfx.message;

public class Quote {
    public double bidPrice;
    public long bidAmount;
    public double offerPrice;
    public long offerAmount;

    public Quote() {
    }

    public Quote(double bidPrice, long bidAmount, double offerPrice, long offerAmount) {
        this.bidPrice = bidPrice;
        this.bidAmount = bidAmount;
        this.offerPrice = offerPrice;
        this.offerAmount = offerAmount;
    }
}
