// Stand-in for the Hotspot FX API's HsfxClient: the session calls common to the API's clients.
package com.hotspotfx.apiclient;

import com.hotspotfx.message.HsfxException;

public interface HsfxClient {
    boolean isConnectionAlive();

    void unsubscribeFromAll() throws HsfxException;

    void submitCancelAll() throws HsfxException;

    void disconnect();
}
