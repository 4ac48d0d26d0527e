/*
 * Adds a fixed type code to a packet. The code is set at construction, never changes, and is kept
 * apart from the type field of any header.
 */
package com.melnodor.sb.client.packet;

import java.nio.ByteOrder;

public abstract class TypedPacket extends Packet
{

    private final int type;

    public TypedPacket(int size, int type, ByteOrder bo)
    {
        this(new byte[size], type, bo);
    }

    public TypedPacket(byte[] data, int type, ByteOrder bo)
    {
        this(data, 0, data.length, type, bo);
    }
    
    public TypedPacket(byte[] data, int offset, int size, int type, ByteOrder bo) {
        super(data,offset, size, bo);
        this.type=type;
       
    }

    /*package*/ TypedPacket(int type, ByteOrder bo)
    {
        super(null, 0, 0, bo);
        this.type = type;
    }

    public int getType()
    {
        return this.type;
    }

}
