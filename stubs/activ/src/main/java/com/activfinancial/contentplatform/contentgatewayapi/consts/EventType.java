// Stand-in for the ACTIV ContentPlatform's update event types.
package com.activfinancial.contentplatform.contentgatewayapi.consts;

public final class EventType {
    public static final short EVENT_TYPE_NONE = 0;
    public static final short EVENT_TYPE_TRADE = 1;
    public static final short EVENT_TYPE_QUOTE = 2;
    public static final short EVENT_TYPE_REFRESH = 3;
    public static final short EVENT_TYPE_CLOSE = 4;
    public static final short EVENT_TYPE_CORRECTION = 5;

    private EventType() {
    }
}
