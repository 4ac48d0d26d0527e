// Stand-in for the Hotspot FX API's Market message (the book of a currency pair, best prices first).
package com.hotspotfx.message;

public class Market extends HsfxMessage {
    public static final int TYPE = 320;
    public String currpair;
    public Price[] bids;
    public Price[] offers;
    public int numBids;
    public int numOffers;

    @Override
    public int getMessageType() {
        return TYPE;
    }
}
