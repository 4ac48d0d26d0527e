package com.melnodor.sb.sbd.net.handlers;

import com.melnodor.sb.NotSupportedException;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.sbd.DequeueContext;
import com.melnodor.sb.sbd.net.ChannelBuffer;
import com.melnodor.sb.sbd.net.HttpRequestMessage;
import com.melnodor.sb.sbd.net.StreamBaseHTTPServer;
import com.melnodor.sb.util.Msg;

import java.io.IOException;
import java.nio.ByteBuffer;

/** Tuple handler for the wire format with a 32-bit packet type and no flags */
public class Roxbury_TupleNetHandler extends Base_TupleNetHandler {
   public Roxbury_TupleNetHandler(StreamBaseHTTPServer server, HttpRequestMessage req, ChannelBuffer buffer,
         int protocol) throws StreamBaseException {
      super(server, req, buffer, protocol);
   }

   @Override
   public void writePackedTuples(StreamBaseHTTPServer.SBHTTPConnection connection, DequeueContext dequeueCtxt)
         throws IOException {
      // Fill in the header in front of the already packed tuples
      ByteBuffer dequeueBuf = dequeueCtxt.getBuffer();
      // Position marks the end of the packed tuples; it becomes both the length field and the send
      // limit.
      int limit = dequeueBuf.position();
      dequeueBuf.position(0);
      // Length goes at position 0, and type at 4
      dequeueBuf.putInt(limit);
      // The type fills a full int, so the 8-byte prefix has no room for flags and the later fields
      // start at the same offsets as in the flags format.
      dequeueBuf.putInt(5);
      dequeueBuf.putInt(dequeueCtxt.getNumTuples());
      dequeueBuf.put(dequeueCtxt.getProps().getHash());
      dequeueBuf.putInt(dequeueCtxt.getLeadershipStatus());

      dequeueBuf.position(0);
      // Send only the header and tuples, from 0 up to limit.
      dequeueBuf.limit(limit);
      connection.writeFully(dequeueBuf);
   }

   @Override
   protected boolean morePacketsInBatch(int currentPosition, ChannelBuffer buffer) {
      // This header has no flags, so packets are never batched
      return false;
   }

   @Override
   protected int readHeaderPacket(ChannelBuffer buffer) throws NotSupportedException {
      // Length goes at position 0, and type at 4
      int packetLength = buffer.getInt();
      // The type must match the 5 that writePackedTuples writes; on a mismatch both ints have
      // already been consumed.
      int packetType = buffer.getInt();
      if (packetType != 5) {
         throw new NotSupportedException(Msg.format("Invalid packet type: {0}", packetType));
      }
      return packetLength;
   }
}
