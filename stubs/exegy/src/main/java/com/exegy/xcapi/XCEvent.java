// Stand-in for XCAPI's event: the key (symbol, key list, basket) and slot it is about, the container it came from,
// its callback status, and its field values by field id (which field sets read).
package com.exegy.xcapi;

import java.util.HashMap;
import java.util.Map;

public class XCEvent {
    /** The callback status of a good event. */
    public static final int STATUS_GOOD = 0;

    String key;
    int slot = -1;
    XCObject object;
    int callbackStatus = STATUS_GOOD;
    boolean boundary;
    long receiveHitime, transmitHitime, xcapiCallbackHitime;
    /** Values by field id (Long) or, for definitions built by setters, by field name (String); lists for arrays. */
    final Map<Object, Object> values = new HashMap<>();

    public String getKey() {
        return key;
    }

    public int getSlot() {
        return slot;
    }

    public XCObject getObject() {
        return object;
    }

    public int getCallbackStatus() {
        return callbackStatus;
    }

    public boolean isStatusGood() {
        return callbackStatus == STATUS_GOOD;
    }

    public boolean isBoundary() {
        return boundary;
    }

    public long getReceiveHitime() {
        return receiveHitime;
    }

    public long getTransmitHitime() {
        return transmitHitime;
    }

    public long getXcapiCallbackHitime() {
        return xcapiCallbackHitime;
    }

    /** The value of a field id, null when the event does not carry it. */
    public Object value(Object fieldId) {
        return values.get(fieldId);
    }
}
