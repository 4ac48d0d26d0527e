// Stand-in for com.tibco.tibrv.TibrvXml of the Rendezvous Java API: the bytes of an XML field.
package com.tibco.tibrv;

public class TibrvXml {
    private final byte[] bytes;

    public TibrvXml(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }

    @Override
    public String toString() {
        return new String(bytes, java.nio.charset.StandardCharsets.UTF_8);
    }
}
