/*
 * Reads and writes the eight-byte header that comes before each packet body. It holds a four-byte
 * total length at byte 0 and a four-byte type code at byte 4, both in the byte order given at
 * construction. Protocol.readPacket reads a header on its own to learn the body's type and size,
 * and HelloPacket writes one before its body.
 */
package com.melnodor.sb.client.packet;

import java.nio.ByteOrder;

/**
 * The header that starts each packet.
 */
public final class HeaderPacket extends Packet
{

    public static final int SIZE = 8;

    public static final int LENGTH_OFFSET = 0;
    public static final int TYPE_OFFSET   = 4;

    public HeaderPacket(ByteOrder bo)
    {
        super(SIZE, bo);
    }

    /**
     * Wraps an existing array so a caller can fill the header in place, as the tuple writer does;
     * the size check runs only after the superclass has stored the array.
     */
    HeaderPacket(byte[] data, ByteOrder bo)
    {
        super(data, 0, data.length, bo);
        if (data.length < SIZE)
            throw new Error("buffer capacity must be at least 8");
    }

    /**
     * The length counts the header plus the body, so a hello packet stores 8 + 28 = 36.
     */
    public void setLength(int value)
    {
        this.byteUtils.putInt(this.data, offset + LENGTH_OFFSET, value);
    }

    public void setType(int value)
    {
        this.byteUtils.putInt(this.data, offset + TYPE_OFFSET, value);
    }

    public int getLength()
    {
        return this.byteUtils.getInt(this.data, offset + LENGTH_OFFSET);
    }

    public int getType()
    {
        return this.byteUtils.getInt(this.data, offset + TYPE_OFFSET);
    }

    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("length: ");
        sb.append(this.getLength());
        sb.append(", type: ");
        sb.append(this.getType());

        return sb.toString();
    }
    
}
