// Stand-in for the Hotspot FX API's PriceCan message (a price of the user that the ECN cancelled).
package com.hotspotfx.message;

public class PriceCan extends HsfxMessage {
    public static final int TYPE = 400;
    public String currPair;
    public String userId;
    public String requestId;

    @Override
    public int getMessageType() {
        return TYPE;
    }
}
