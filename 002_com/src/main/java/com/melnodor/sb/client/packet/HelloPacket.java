/*
 * Builds and parses the handshake packet. Its 28-byte body holds the protocol version, client
 * type, leadership status and a 16-byte connection id, and its own header goes before it. The
 * outgoing constructor fills every field and a header whose length is header plus body. The
 * incoming constructor takes a header already read by Protocol.readPacket, checks its length and
 * allocates an empty body; read then fills that body from the connection and checks the version.
 * write sends the header and the body as two separate writes.
 */
package com.melnodor.sb.client.packet;

import com.melnodor.sb.client.NetworkException;
import com.melnodor.sb.client.TupleConnection;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.ByteOrder;

public class HelloPacket extends TypedPacket
{

    /**
     * Offsets are relative to the start of the body: 0 version, 4 client type, 8 leadership
     * status, and 12 to 27 the connection id.
     */
    public static final int SIZE = 4+4+4+16; // 4b version + 4b clientType + 4b leadershipStatus + 16b connectionID

    public static final int PROTOCOL_VERSION_OFFSET = 0;
    public static final int CLIENT_TYPE_OFFSET = 4;
    public static final int LEADERSHIP_STATUS_OFFSET = CLIENT_TYPE_OFFSET + 4;
    public static final int CONNECTION_ID_OFFSET = LEADERSHIP_STATUS_OFFSET + 4;
    public static final int CONNECTION_ID_SIZE = 16;

    private HeaderPacket headerPacket;

    /**
     * A null id is replaced by a new 16-byte array so that setConnectionID's size check passes;
     * the leadership status is sent as 0.
     */
    public HelloPacket(byte[] connectionID, ByteOrder bo)
    {
        super(SIZE, Protocol.HELLO_TYPE, bo);
        this.headerPacket = new HeaderPacket(bo);

        this.headerPacket.setLength(HeaderPacket.SIZE + SIZE);
        this.headerPacket.setType(Protocol.HELLO_TYPE);
        this.byteUtils.putInt(this.data, this.offset + PROTOCOL_VERSION_OFFSET, Protocol.PROTOCOL_VERSION);
        this.byteUtils.putInt(this.data, this.offset + CLIENT_TYPE_OFFSET, ClientType.CLIENT);
        this.byteUtils.putInt(this.data, this.offset + LEADERSHIP_STATUS_OFFSET, 0);

        byte[] id=connectionID;
        if (connectionID==null) id=new byte[CONNECTION_ID_SIZE];
        this.setConnectionID(id);
    }

    /**
     * Only a total length of 8 + 28 = 36 is accepted, so a peer whose hello body has a different
     * size fails here, before any body bytes are read.
     */
    public HelloPacket(HeaderPacket hp) throws NetworkException
    {
        super(Protocol.HELLO_TYPE, hp.getByteOrder());
        if (hp.getLength()!=HeaderPacket.SIZE + HelloPacket.SIZE){
            throw new NetworkException("Unexpected packet size: " + hp.getLength() + " expected " + (HeaderPacket.SIZE + HelloPacket.SIZE) +
                " probably due to version mismatch between server and client");
        }

        this.headerPacket = hp;
        // The buffer is created here, after the size check, because the TypedPacket constructor
        // used above leaves it null.
        this.setSize(HelloPacket.SIZE, hp.getByteOrder());
    }

    /**
     * Fills the body from the connection first, then throws if the received version differs from
     * Protocol.PROTOCOL_VERSION.
     */
    public int read(TupleConnection socket) throws IOException, SocketTimeoutException, NetworkException
    {
        int ret = super.read(socket);
        if (getProtocolVersion() != Protocol.PROTOCOL_VERSION)
        {
            throw new NetworkException("Protocol version mismatch: expected " +
                Protocol.PROTOCOL_VERSION + " got " + getProtocolVersion());
        }
        return ret;
    }

    public int getProtocolVersion()
    {
        return this.byteUtils.getInt(this.data, offset + PROTOCOL_VERSION_OFFSET);
    }

    public int getClientType()
    {
        return this.byteUtils.getInt(this.data, offset + CLIENT_TYPE_OFFSET);
    }

    public int getLeadershipStatus()
    {
        return this.byteUtils.getInt(this.data, offset + LEADERSHIP_STATUS_OFFSET);
    }

    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(this.headerPacket.toString());
        sb.append(", protocol version: ");
        sb.append(this.getProtocolVersion());
        sb.append(", client type: ");
        sb.append(this.getClientType());
        sb.append(", server leadership status: ");
        sb.append(this.getLeadershipStatus());

        return sb.toString();
    }

    /**
     * Returns a new array copied from bytes 12 to 27, so changing it does not change the packet.
     */
    public byte[] getConnectionID(){
        byte[] connectionID=new byte[CONNECTION_ID_SIZE];
        System.arraycopy(this.data, CONNECTION_ID_OFFSET, connectionID, 0, connectionID.length);
        return connectionID;
    }

    public void setConnectionID(byte[] id){
        // An id that is not exactly 16 bytes long raises an Error rather than a checked exception.
        if (id.length!=16) throw new Error("Connection id has incorrect size, got: " + id.length + " expected: "+ CONNECTION_ID_SIZE); 
        System.arraycopy(id, 0, this.data, CONNECTION_ID_OFFSET, CONNECTION_ID_SIZE);
    }

    public void write(TupleConnection socket) throws IOException, SocketTimeoutException
    {
        // The header goes first because Protocol.readPacket reads the header alone to decide the
        // type and size of what follows.
        this.headerPacket.write(socket);
        super.write(socket);
    }

}
