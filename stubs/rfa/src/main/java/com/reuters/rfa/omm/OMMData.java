// Stand-in for the RFA Java client: a decoded OMM value or container.
package com.reuters.rfa.omm;

import java.nio.charset.StandardCharsets;

public abstract class OMMData {
    protected short type;

    protected OMMData(short type) {
        this.type = type;
    }

    public short getType() {
        return type;
    }

    public boolean isBlank() {
        return false;
    }

    public byte[] getBytes() {
        return toString().getBytes(StandardCharsets.UTF_8);
    }
}
