/*
 * Holds the protocol constants and reads one incoming packet from a connection. PROTOCOL_VERSIONS
 * pairs each numeric version id with a release name. Its last entry is the version this code sends
 * and requires, and a static map built from the table lets idToName turn an id into a label.
 * readPacket reads the fixed header, picks the packet class from the header's type code, and then
 * lets that packet read its own body.
 */
package com.melnodor.sb.client.packet;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.TupleConnection;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class Protocol
{
    /**
     * Order matters: the final row defines PROTOCOL_VERSION, so a newer version must be added as
     * the last row.
     */
    public static final Object[][] PROTOCOL_VERSIONS =
        new Object[][] { { 944919873, "3.1" },
                         { 961697089, "3.5" },
                         { 1095914817, "3.7" },
                         { 1112692033, "5.0" },
                         { 1129469249, "5.1" },
                         { 1146246465, "6.0" },
                        };

    public static final int PROTOCOL_VERSION = (Integer) PROTOCOL_VERSIONS[PROTOCOL_VERSIONS.length - 1][0];
    public static final String PROTOCOL_VERSION_STRING = String.valueOf(PROTOCOL_VERSION);

    /**
     * Keys are the ids written as decimal strings, so both idToName overloads share one lookup.
     */
    private static Map<String, String> protocolNameMap = new HashMap<String, String>();
    static
    {
        for ( int i = 0; i < PROTOCOL_VERSIONS.length; i++)
        {
            protocolNameMap.put( String.valueOf((Integer) PROTOCOL_VERSIONS[i][0]), (String) PROTOCOL_VERSIONS[i][1]);
        }
    }

    public static String idToName( int id)
    {
        return idToName( String.valueOf(id));
    }

    public static String idToName( String id)
    {
        String name = protocolNameMap.get( id);
        // An id that is not in the table gives a label such as "Unknown (42)" instead of null.
        return (name != null) ? name : "Unknown (" + id + ")";
    }

    public static final int HELLO_TYPE = 1;
    public static final int TUPLES_TYPE = 3;
    public static final int PACKED_TUPLES_TYPE = 5;

    public static final String LITTLE_PROTOCOL_CONTENT_TYPE = "x-streambase-little-protocol"; // Little endian
    public static final String BIG_PROTOCOL_CONTENT_TYPE = "x-streambase-big-protocol";

    public static TypedPacket readPacket(TupleConnection tupleSocket) throws IOException, StreamBaseException
    {
        HeaderPacket rp = new HeaderPacket(tupleSocket.getByteOrder());
        rp.read(tupleSocket);

        // A length below 8 would give a tuple packet a negative body size, so it is rejected
        // before the type is checked.
        if (rp.getLength() < HeaderPacket.SIZE)
        {
            throw new IOException("HeaderPacket was smaller: " + rp.getLength() + " than expected: " + HeaderPacket.SIZE);
        }

        TypedPacket ret;
        int packetType = rp.getType();
        switch (packetType)
        {
            case Protocol.HELLO_TYPE:
                // The hello constructor also requires a total length of exactly 36.
                ret = new HelloPacket(rp);
                break;
            case Protocol.TUPLES_TYPE:
            case Protocol.PACKED_TUPLES_TYPE:
                // The normal data tuple packet.
                ret = new TuplePacket(rp, packetType);
                break;
            default:
                throw new StreamBaseException("Unknown Packet Type: " + packetType);
        }
        // The body is read only after the class is chosen, because its size depends on the header:
        // fixed for hello, and the header length minus 8 for tuples.
        ret.read(tupleSocket);

        return ret;
    }

}
