// Stand-in for the Hotspot FX API's OrderHist message (the states a conditional order went through).
package com.hotspotfx.message;

public class OrderHist extends HsfxMessage {
    public static final int TYPE = 308;
    public String orderId;
    public Orders[] orderHist;

    @Override
    public int getMessageType() {
        return TYPE;
    }
}
