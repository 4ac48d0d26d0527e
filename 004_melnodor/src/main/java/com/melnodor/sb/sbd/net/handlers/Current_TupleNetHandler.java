package com.melnodor.sb.sbd.net.handlers;

import com.melnodor.sb.NotSupportedException;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.sbd.DequeueContext;
import com.melnodor.sb.sbd.net.ChannelBuffer;
import com.melnodor.sb.sbd.net.HttpRequestMessage;
import com.melnodor.sb.sbd.net.StreamBaseHTTPServer;
import com.melnodor.sb.util.BitOps;
import com.melnodor.sb.util.Msg;

import java.io.IOException;
import java.nio.ByteBuffer;

/** Tuple handler for the wire format with a 16-bit packet type followed by 16-bit flags */
public class Current_TupleNetHandler extends Base_TupleNetHandler {
   public Current_TupleNetHandler(final StreamBaseHTTPServer server, final HttpRequestMessage req,
         final ChannelBuffer buffer, final int protocol) throws StreamBaseException {
      super(server, req, buffer, protocol);
   }

   @Override
   public void writePackedTuples(final StreamBaseHTTPServer.SBHTTPConnection connection,
         final DequeueContext dequeueCtxt) throws IOException {
      // Fill in the header in front of the already packed tuples
      final ByteBuffer dequeueBuf = dequeueCtxt.getBuffer();
      // Position marks the end of the packed tuples, so it serves both as the total length written
      // into the header and as the limit of what gets sent.
      final int limit = dequeueBuf.position();
      // Rewind to fill the header space reserved ahead of the tuples; the tuple bytes after it
      // stay where they are.
      dequeueBuf.position(0);
      // Length goes at position 0, and type at 4
      dequeueBuf.putInt(limit);
      dequeueBuf.putShort((short) 5);
      // Flags goes at position 6 -- 0 means no more data follows
      dequeueBuf.putShort((short) 0);
      // Tuple count, properties hash and leadership status follow the 8-byte length, type and
      // flags prefix.
      dequeueBuf.putInt(dequeueCtxt.getNumTuples());
      dequeueBuf.put(dequeueCtxt.getProps().getHash());
      dequeueBuf.putInt(dequeueCtxt.getLeadershipStatus());

      // Rewind and cap at the tuple end so writeFully sends exactly limit bytes, header included.
      dequeueBuf.position(0);
      dequeueBuf.limit(limit);
      connection.writeFully(dequeueBuf);
   }

   @Override
   protected boolean morePacketsInBatch(final int currentPosition, final ChannelBuffer buffer) {
      // Bit 1 of the flags short at offset 6 says another packet follows in this batch.
      return BitOps.isSet(buffer.getShort(currentPosition + 6), 1);
   }

   @Override
   protected int readHeaderPacket(final ChannelBuffer buffer) throws NotSupportedException {
      // Length goes at position 0, and type at 4
      int packetLength = buffer.getInt();
      final short packetType = buffer.getShort();
      // Flags goes at position 6 -- unused when reading
      buffer.getShort();
      // Type and flags were both read first, so the buffer is already past the 8-byte prefix even
      // when the type is rejected.
      if (packetType != 5) {
         throw new NotSupportedException(Msg.format("Invalid packet type: {0}", packetType));
      }
      return packetLength;
   }
}
