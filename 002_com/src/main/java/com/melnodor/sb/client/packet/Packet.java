/*
 * Base for wire packets. It holds a byte array, a start offset and a size, plus a ByteArrayUtils
 * chosen by byte order for multi-byte fields. Subclasses define field offsets relative to that
 * start and use the protected binary and string helpers, which add the offset for them. write
 * copies the region into the connection's enqueue buffer and sends it, and read asks the
 * connection for exactly size bytes. Strings default to ISO-8859-1.
 */
package com.melnodor.sb.client.packet;

import com.melnodor.sb.TupleException;
import com.melnodor.sb.client.NetworkException;
import com.melnodor.sb.client.TupleConnection;
import com.melnodor.sb.util.ByteArrayUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.nio.ByteOrder;

public abstract class Packet {

    /**
     * Used whenever a string helper is called without an encoding name.
     */
    public static final String DEFAULT_CHARSET = "iso-8859-1";
    protected byte[] data;
    protected ByteArrayUtils byteUtils;
    protected int size;
    protected int offset;

    public Packet(int size, ByteOrder byteOrder)
    {
        this(new byte[size], byteOrder);
    }

    public Packet(byte[] data, ByteOrder byteOrder)
    {
        this(data, 0, data.length, byteOrder);
    }
    
    public Packet(byte[] data, int offset, int size, ByteOrder byteOrder)
    {
        setBuffer(data, offset, size, byteOrder);
    }

    /**
     * Until setBuffer or setSize runs, data is null, size is 0 and no byte order helper is set.
     */
    Packet()
    {
        clear();
    }

    void setSize(int size, ByteOrder byteOrder)
    {
        setBuffer(new byte[size], 0, size, byteOrder);
    }

    /**
     * Replacing the buffer also replaces the byte order helper, so one call fully retargets the
     * packet.
     */
    void setBuffer(byte[] data, int offset, int size, ByteOrder byteOrder)
    {
        this.byteUtils = ByteArrayUtils.get(byteOrder);
        this.data = data;
        this.offset = offset;
        this.size = size;
    }

    public void clear()
    {
        this.size = 0;
        this.data = null;
    }

    public int getSize()
    {
        return this.size;
    }

    public ByteOrder getByteOrder(){
        return this.byteUtils.getByteOrder();
    }

    protected void setBinary(byte[] value, int offset)
    {
        System.arraycopy( value, 0, data, this.offset + offset, value.length);
    }

    protected byte[] getBinary( int offset, int length)
    {
        byte[] buffer = new byte[length];
        System.arraycopy( data, this.offset + offset, buffer, 0, length);
        return buffer;
    }
    
    /**
     * The enqueue buffer is reset first, so anything left in it is dropped and only this packet's
     * region is sent.
     */
    public void write(TupleConnection socket) throws IOException, SocketTimeoutException
    {
        TupleConnection.EnqueueBuffer buf = socket.getEnqueueBuffer();
        buf.reset();
        buf.append(this.data, this.offset, this.size);
        buf.writeBuffer();
    }

    public int read(TupleConnection socket) throws IOException, SocketTimeoutException, NetworkException
    {
        // Returns size, the number of bytes requested from the connection, which are stored from
        // the start of data.
        socket.readExpectedAmount(this.data, this.size);
        return this.size;
    }

    /**
     * An unknown encoding name is turned into a TupleException, which callers must handle.
     */
    protected static byte[] toBytes(String value, String encoding) throws TupleException {
        try
        {
            return value.getBytes(encoding);
        }
        catch (UnsupportedEncodingException e)
        {
            throw new TupleException(e);
        }
    }

    protected static byte[] toBytes(String value)
    {
        try
        {
            return value.getBytes(DEFAULT_CHARSET);
        }
        catch (UnsupportedEncodingException e)
        {
            throw new RuntimeException(e); // ISO-8859-1 should always exist
        }
    }

    protected static String toString(byte[] bytes, int offset, int length, String encoding) throws TupleException
    {
        try
        {
            return new String(bytes, offset, length, encoding);
        }
        catch (UnsupportedEncodingException e)
        {
            throw new TupleException(e);
        }
    }

    /**
     * Copies the field out first, so getBinary applies the packet offset and the text is decoded
     * from a zero-based array.
     */
    protected String getString( int offset, int length, String encoding) throws TupleException{
        byte[] bytes=this.getBinary(offset, length);
        return toString(bytes, 0, bytes.length, encoding);
    }

    protected String getString( int offset, int length) throws TupleException{
        return getString(offset, length, DEFAULT_CHARSET);
    }

}
