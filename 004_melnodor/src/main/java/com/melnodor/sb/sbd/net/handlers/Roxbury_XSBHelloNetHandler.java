/*
 * Handles the hello handshake for the wire format that has a 32-bit packet type and no flags. It
 * checks that the incoming header carries hello type 1, replies with a 36-byte hello packet in the
 * client's byte order, and then hands tuple traffic to a Roxbury_TupleNetHandler built on the same
 * server, request, buffer and protocol version.
 */
package com.melnodor.sb.sbd.net.handlers;

import com.melnodor.sb.NotSupportedException;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.sbd.net.ChannelBuffer;
import com.melnodor.sb.sbd.net.HttpRequestMessage;
import com.melnodor.sb.sbd.net.NetServer;
import com.melnodor.sb.sbd.net.StreamBaseHTTPServer;
import com.melnodor.sb.util.ByteBufferUtils;
import com.melnodor.sb.util.Msg;

import java.nio.ByteBuffer;

/** Hello handler for the wire format with a 32-bit packet type and no flags */
public class Roxbury_XSBHelloNetHandler extends Base_XSBHelloNetHandler {

   public Roxbury_XSBHelloNetHandler(StreamBaseHTTPServer server,
         HttpRequestMessage req, ChannelBuffer buffer,
         final int protocolVersion) throws StreamBaseException {
      super(server, req, buffer, protocolVersion);
   }

   @Override
   protected NetServer.MessageHandler newTupleHandler() throws StreamBaseException {
      return new Roxbury_TupleNetHandler(getHTTPServer(), getRequest(),
            getBuffer(), getProtocolVersion());
   }

   @Override
   protected ByteBuffer createHelloResponse(final StreamBaseHTTPServer.SBHTTPConnection connection,
         final ChannelBuffer buffer) {
      // The length, type and three int fields take 20 bytes, which leaves 16 for the connection id
      // bytes.
      final ByteBuffer byteBuffer = ByteBufferUtils.allocate(36);
      byteBuffer.order(buffer.order());
      byteBuffer.putInt(36);
      // packet type
      byteBuffer.putInt(1);
      byteBuffer.putInt(getProtocolVersion());
      byteBuffer.putInt(connection.getClientType());
      byteBuffer.putInt(getHTTPServer().getServer().getLeadershipStatus()
            .toInt());
      byteBuffer.put(connection.getConnectionId().getBytes());
      byteBuffer.flip();
      return byteBuffer;
   }

   /**
    * The type is an absolute int read at offset 4, right after the 4-byte length, so the buffer
    * position does not move. Only type 1 passes.
    */
   @Override
   protected int readHeaderPacket(int currentPosition, ChannelBuffer buffer)
         throws NotSupportedException {
      // packet type should get read here, and then validated.
      int packetType = buffer.getInt(currentPosition + 4);
      if (packetType != 1) {
         throw new NotSupportedException(Msg.format("Invalid packet type: {0}",
               packetType));
      }
      return packetType;
   }
}
