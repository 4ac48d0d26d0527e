// Stand-in for the Hotspot FX API's HsfxMessage: a message from the ECN, told apart by its type number.
package com.hotspotfx.message;

public abstract class HsfxMessage {
    public abstract int getMessageType();
}
