// Stand-in for the Hotspot FX API's HeartBeat message (the ECN is alive; timestamp in epoch milliseconds).
package com.hotspotfx.message;

public class HeartBeat extends HsfxMessage {
    public static final int TYPE = 600;
    public long timestamp;

    @Override
    public int getMessageType() {
        return TYPE;
    }
}
