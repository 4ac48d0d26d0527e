package com.melnodor.sb.client.packet;

import com.melnodor.sb.Constants;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamProperties;
import com.melnodor.sb.client.InternalDequeueResult;
import com.melnodor.sb.client.StreamBaseClient;
import com.melnodor.sb.client.TupleConnection;
import com.melnodor.sb.util.ByteArrayUtils;
import com.melnodor.sb.util.Msg;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class TuplePacket extends TypedPacket
{

    public static final int NUM_TUPLES_OFFSET = 0;
    public static final int STREAM_UUID_OFFSET = NUM_TUPLES_OFFSET + 4;
    public static final int LEADERSHIP_STATUS_OFFSET = STREAM_UUID_OFFSET + 16;
    // The rest is the serialized data
    public static final int SIZE = LEADERSHIP_STATUS_OFFSET + 4;



    /**
     * Send multiple tuples to the server in a single TuplePacket. The tuples have already been serialized into a
     * {@link StreamBaseClient.SerializedTupleBuffer SerializedTupleBuffer}
     */
    public static void writePacket(
            StreamProperties properties,
            StreamBaseClient.SerializedTupleBuffer buffer,
            TupleConnection socket) throws IOException
    {
        final int numTuples = buffer.currentSize();
        if (numTuples == 0)
        {
            throw new IllegalArgumentException("Cannot create empty TuplePacket");
        }
        ByteOrder byteOrder = socket.getByteOrder();
        ByteArrayUtils byteUtils = ByteArrayUtils.get(byteOrder);
        if (Msg.debug2())
        {
            Msg.debug2("tupleCount = {0}", numTuples);
        }
        // Write the part of the packet that we need according to the protocol.
        // This is more complicated than we normally do because we pack the
        // datums into the packet without using an intermediate Tuple copy. The
        // easiest way to do this is to just compute the size of the meta-data,
        // write it to a byte array, and then append the datums later.
        final byte[] buf = new byte[HeaderPacket.SIZE + SIZE];
        HeaderPacket headerPacket = new HeaderPacket(buf, byteOrder);
        final int packetSize = buf.length + buffer.getDataLength();
        headerPacket.setLength(packetSize);
        headerPacket.setType(Protocol.PACKED_TUPLES_TYPE);
        byteUtils.putInt(buf, HeaderPacket.SIZE + NUM_TUPLES_OFFSET, numTuples);
        // Write the hash bytes into the packet too.
        System.arraycopy(properties.getHash(), 0, buf, HeaderPacket.SIZE + STREAM_UUID_OFFSET, 16);
        byteUtils.putInt(buf, HeaderPacket.SIZE + LEADERSHIP_STATUS_OFFSET, 0);
        synchronized (socket)
        {
            TupleConnection.EnqueueBuffer enqueueBuffer = socket.getEnqueueBuffer();
            enqueueBuffer.reset();
            // Write the meta-data bytes, then the serialized tuples.
            ByteBuffer fullBuf = enqueueBuffer.reserveSpace(packetSize);
            fullBuf.put(buf);
            buffer.storeData(fullBuf);
            enqueueBuffer.writeBuffer();
        }
    }

    public TuplePacket(HeaderPacket parent, int type)
    {
        super(parent.getLength()-HeaderPacket.SIZE, type, parent.getByteOrder());
    }

    public InternalDequeueResult packedToDequeueResult(TupleConnection socket) throws StreamBaseException
    {
        int numTuples = this.byteUtils.getInt(this.data, NUM_TUPLES_OFFSET);
        byte[] streamUUID=this.getBinary(STREAM_UUID_OFFSET,16);
        int leadershipStatus=this.byteUtils.getInt(this.data, LEADERSHIP_STATUS_OFFSET);
        StreamProperties properties=socket.getClient().getStreamPropertiesByHash(streamUUID);
        return new InternalDequeueResult(properties, this.data, SIZE, numTuples,
                                         this.byteUtils.getByteOrder(), socket.getURI(),Constants.LeadershipStatus.decode(leadershipStatus));
    }

}
