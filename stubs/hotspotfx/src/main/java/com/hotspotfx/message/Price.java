// Stand-in for the Hotspot FX API's Price message (a price resting in a book: bidOffer 1 for a bid, 2 for an offer).
package com.hotspotfx.message;

public class Price extends HsfxMessage {
    public static final int TYPE = 302;
    public String currpair;
    public int bidOffer;
    public double price;
    public double quantity;
    public int numReqs;
    public String[] bankinfo;
    public String[] collatinfo;
    public long seq;

    @Override
    public int getMessageType() {
        return TYPE;
    }

    @Override
    public String toString() {
        return currpair + (bidOffer == 1 ? " bid " : " offer ") + quantity + " @ " + price;
    }
}
