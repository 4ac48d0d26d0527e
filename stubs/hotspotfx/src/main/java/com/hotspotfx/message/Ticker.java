// Stand-in for the Hotspot FX API's Ticker message (a trade done on the ECN: action 1 when the aggressor bought, 2 when it sold).
package com.hotspotfx.message;

public class Ticker extends HsfxMessage {
    public static final int TYPE = 304;
    public String ccy;
    public double rate;
    /** HH:mm:ss, UTC */
    public String transtime;
    public int action;
    public int dollarAction;

    @Override
    public int getMessageType() {
        return TYPE;
    }
}
