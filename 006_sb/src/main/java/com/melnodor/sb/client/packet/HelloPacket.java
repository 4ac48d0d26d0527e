package com.melnodor.sb.client.packet;

import com.melnodor.sb.client.NetworkException;
import com.melnodor.sb.client.TupleConnection;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.ByteOrder;

/**
 * Handshake packet exchanged at the start of a connection to a StreamBase
 * Server.
 */
public class HelloPacket extends TypedPacket {
    /** Payload size */
    public static final int SIZE = 28;

    /**
     * Offsets are relative to the payload start. Three 4-byte ints fill bytes 0 to 11, and the
     * 16-byte connection id fills 12 to 27, so 12 + 16 = 28 = SIZE.
     */
    public static final int PROTOCOL_VERSION_OFFSET = 0;
    public static final int CLIENT_TYPE_OFFSET = 4;
    public static final int LEADERSHIP_STATUS_OFFSET = 8;

    public static final int CONNECTION_ID_OFFSET = 12;
    public static final int CONNECTION_ID_SIZE = 16;

    private HeaderPacket headerPacket;

    /** Constructs to be written to the network, to request a HELLO. */
    public HelloPacket(byte[] connectionIDorNull, ByteOrder order) {
        // The payload is SIZE bytes. The header is kept separately because write sends it ahead of
        // the payload.
        super(SIZE, (short) 0, Protocol.HELLO_TYPE, order);
        headerPacket = new HeaderPacket(order);
        // header size (8) plus payload size
        headerPacket.setLength(36);
        headerPacket.setType(Protocol.HELLO_TYPE);
        headerPacket.setFlags(Protocol.NO_FLAGS);
        byteUtils.putInt(data, offset + PROTOCOL_VERSION_OFFSET,
                Protocol.PROTOCOL_VERSION);
        // A request built here always carries zero for client type and leadership status.
        byteUtils.putInt(data, offset + CLIENT_TYPE_OFFSET, 0);
        byteUtils.putInt(data, offset + LEADERSHIP_STATUS_OFFSET, 0);
        // CONNECTION_ID_OFFSET is handled below

        byte[] id = connectionIDorNull;
        // A null id becomes a zeroed array of CONNECTION_ID_SIZE bytes so the size check in
        // setConnectionID passes.
        if (id == null) {
            id = new byte[CONNECTION_ID_SIZE];
        }
        setConnectionID(id);
    }

    /** Constructs from data read on the network after a header. */
    public HelloPacket(HeaderPacket header) throws NetworkException {
        // The payload uses the header's byte order so its ints decode the same way as the header.
        super(Protocol.NO_FLAGS, Protocol.HELLO_TYPE, header.byteUtils.getByteOrder());
        
        // A size mismatch here usually means a version mismatch.
        if (header.getLength() != 36) {
            throw new NetworkException(
                    "Unexpected packet size: " + header.getLength() +
                    " expected " + 36 +
                    " probably due to version mismatch between server and client");
        }
        headerPacket = header;
        setSize(SIZE, header.getByteOrder());
    }

    /** Reads in and validates the protocol version. */
    @Override
    public int read(TupleConnection connection, long timeout)
            throws IOException, SocketTimeoutException, NetworkException {
        // The version can only be checked after super.read has filled the payload.
        int r = super.read(connection, timeout);
        if (getProtocolVersion() != Protocol.PROTOCOL_VERSION) {
            throw new NetworkException(
                    "Protocol version mismatch: expected " +
                    Protocol.PROTOCOL_VERSION + " got " + getProtocolVersion());
        }
        return r;
    }

    /** @return protocol version. */
    public int getProtocolVersion() {
        return byteUtils.getInt(data, offset + PROTOCOL_VERSION_OFFSET);
    }

    /** @return client type. */
    public int getClientType() {
        return byteUtils.getInt(data, offset + CLIENT_TYPE_OFFSET);
    }

    /** @return server leadership status. */
    public int getLeadershipStatus() {
        return byteUtils.getInt(data, offset + LEADERSHIP_STATUS_OFFSET);
    }

    /** Converts all data fields to string form. */
    @Override
    public String toString() {
        return headerPacket.toString() +
                ", protocol version: " + getProtocolVersion() +
                ", client type: " + getClientType() +
                ", server leadership status: " + getLeadershipStatus();
    }

    /** @return the connectionID for this HelloPacket. */
    public byte[] getConnectionID() {
        // Returns a fresh copy, so callers can change it without touching the packet data.
        byte[] connectionID = new byte[CONNECTION_ID_SIZE];
        System.arraycopy(data, offset + CONNECTION_ID_OFFSET, connectionID, 0, connectionID.length);
        return connectionID;
    }

    /** @param connectionID the connectionID to set for this HelloPacket. */
    public void setConnectionID(byte[] connectionID) {
        // Any length other than 16 throws an Error rather than a checked exception. The bytes are
        // copied, so later changes to the argument don't affect the packet.
        if (connectionID.length != CONNECTION_ID_SIZE) {
            throw new Error("Connection id has incorrect size, got: " +
                    connectionID.length + " expected: " + CONNECTION_ID_SIZE);
        }
        System.arraycopy(connectionID, 0, data, offset + CONNECTION_ID_OFFSET, CONNECTION_ID_SIZE);
    }

    /** Ensures the header is sent along with the normal payload. */
    @Override
    public void write(TupleConnection connection, long timeout) throws IOException, SocketTimeoutException {
        // The header must go out before the payload; the reader parses the header first to learn
        // the type and length.
        headerPacket.write(connection, timeout);
        super.write(connection, timeout);
    }
}
