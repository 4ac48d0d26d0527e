// Stand-in for the Hotspot FX API's HsfxMsgListener: receives the ECN's messages.
package com.hotspotfx.apiclient;

import com.hotspotfx.message.HsfxMessage;

public interface HsfxMsgListener {
    void onMessage(HsfxMessage message);
}
