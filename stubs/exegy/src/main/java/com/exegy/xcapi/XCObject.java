// Stand-in for XCAPI's base of sessions and containers.
package com.exegy.xcapi;

public abstract class XCObject {
    /** The key in a slot (null for none). */
    public String getKey(int slot) {
        return null;
    }
}
