// Stand-in for the RFA Java client: a string or buffer value (ASCII, UTF8, RMTES strings, BUFFER, OPAQUE, XML).
package com.reuters.rfa.omm;

import java.nio.charset.StandardCharsets;

public class OMMValue extends OMMData {
    private final byte[] bytes;

    OMMValue(short type, byte[] bytes) {
        super(type);
        this.bytes = bytes == null ? null : bytes.clone();
    }

    @Override
    public boolean isBlank() {
        return bytes == null;
    }

    @Override
    public byte[] getBytes() {
        return bytes == null ? new byte[0] : bytes.clone();
    }

    @Override
    public String toString() {
        return bytes == null ? "" : new String(bytes, type == ASCII ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8);
    }

    private static final short ASCII = OMMTypes.ASCII_STRING;
}
