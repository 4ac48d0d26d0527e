// Stand-in for the Hotspot FX API's PriceAck message (the answer to a price or order request: status 0 accepted, 1 not matched, 2 refused).
package com.hotspotfx.message;

public class PriceAck extends HsfxMessage {
    public static final int TYPE = 330;
    public String requestId;
    public String userId;
    public int status;

    @Override
    public int getMessageType() {
        return TYPE;
    }
}
