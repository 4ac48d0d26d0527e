package com.melnodor.sb.client.packet;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.TupleConnection;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Version;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Protocol constants, protocol version names, and reading of typed packets.
 */
public class Protocol {
    /**
     * Keyed by network version string and filled once at class load from every VersionEnum value.
     * If two values share a string, the later one wins.
     */
    private static Map<String, String> protocolNameMap = new HashMap<String, String>();
    static {
        for (Version.VersionEnum ver : Version.VersionEnum.values()) {
            protocolNameMap.put(ver.getNetworkVersionString(), ver.getBaseVersion());
        }
    }

    // Some protocol constants
    public static final int PROTOCOL_VERSION = Version.CURRENT_VERSION.getNetworkVersion();
    public static final String PROTOCOL_VERSION_STRING = Version.CURRENT_VERSION.getNetworkVersionString();

    /** Flags value denoting no flags are specified. */
    public static final short NO_FLAGS = 0;
    /** Flags bit-mask denoting has-more flag. */
    public static final short FLAG_HAS_MORE = 1;

    /** Type field value for Hello packet. */
    public static final short HELLO_TYPE = 1;
    /** Type field value for Packed Tuple packet. */
    public static final short PACKED_TUPLES_TYPE = 5;

    /** Content type for the little endian protocol. */
    public static final String LITTLE_PROTOCOL_CONTENT_TYPE = "x-streambase-little-protocol";
    /** Content type for the big endian protocol. */
    public static final String BIG_PROTOCOL_CONTENT_TYPE = "x-streambase-big-protocol";

    /** @return name associated with the specified protocolID. */
    public static String idToName(int protocolID) {
        // The int id is turned into its decimal string so both overloads share one lookup.
        return idToName(String.valueOf(protocolID));
    }

    /** @return name associated with the specified protocolID. */
    public static String idToName(String protocolID) {
        String name = Protocol.protocolNameMap.get(protocolID);
        if (name != null) {
            return name;
        } else {
            // Never returns null. An unmapped id such as 99 gives "Unknown (99)".
            return "Unknown (" + protocolID + ")";
        }
    }

    /**
     * Reads a fully typed packet off the connection, using the connection's
     * byte order.
     *
     * @param connection to read the packet from.
     * @param timeout to use for reading operations.
     * @return packet read off the connection
     * @throws IOException if the read fails.
     * @throws StreamBaseException for unknown packet types.
     */
    public static TypedPacket readPacket(TupleConnection connection,
            long timeout)
            throws IOException, StreamBaseException {
        HeaderPacket header = new HeaderPacket(connection.getByteOrder());
        header.read(connection, timeout);
        // The length counts the 8-byte header itself, so anything below 8 cannot be a valid
        // packet.
        if (header.getLength() < 8) {
            throw new IOException("HeaderPacket was smaller: " +
                    header.getLength() + " than expected: " +
                    8);
        }
        short packetType = header.getType();

        // Guarded so the call and the boxing of its arguments happen only when debug2 output is
        // on.
        if (Msg.debug2()) {
            Msg.debug2("readPacket: flags {0}, type {1}",
                    header.getFlags(),
                    header.getType());
        }

        TypedPacket ret;
        // Read in type specific data
        switch (packetType) {
        // Each type's constructor checks the header before any payload is read; HelloPacket
        // rejects a length other than 36.
        case Protocol.HELLO_TYPE:
            ret = new HelloPacket(header);
            break;
        case Protocol.PACKED_TUPLES_TYPE:
            ret = new TuplePacket(header);
            break;
        default:
            // An unknown type throws before its payload is read, so those bytes remain unread on
            // the connection.
            throw new StreamBaseException("Unknown Packet Type: " + packetType);
        }
        // The payload is read only after the type-specific packet exists; for HelloPacket this
        // read also checks the protocol version.
        ret.read(connection, timeout);
        return ret;
    }
}
