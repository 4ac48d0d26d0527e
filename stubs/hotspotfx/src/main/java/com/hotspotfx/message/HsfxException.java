// Stand-in for the Hotspot FX API's HsfxException: a request the ECN refused or could not take.
package com.hotspotfx.message;

public class HsfxException extends Exception {
    private static final long serialVersionUID = 1L;

    public HsfxException(String message) {
        super(message);
    }
}
