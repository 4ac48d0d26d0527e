/*
 * Handles the hello handshake for the wire format that has a 16-bit packet type followed by 16-bit
 * flags. It checks that the incoming header carries hello type 1 and builds a 36-byte reply in the
 * client's byte order. It then creates a Current_TupleNetHandler that shares the same server,
 * request, buffer and protocol version, which carries the tuple traffic that follows.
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

/** Hello handler for the wire format with a 16-bit packet type followed by 16-bit flags */
public class Current_XSBHelloNetHandler extends Base_XSBHelloNetHandler {

   public Current_XSBHelloNetHandler(final StreamBaseHTTPServer server, final HttpRequestMessage req,
         final ChannelBuffer buffer, final int protocolVersion) throws StreamBaseException {
      super(server, req, buffer, protocolVersion);
   }

   @Override
   protected NetServer.MessageHandler newTupleHandler() throws StreamBaseException {
      return new Current_TupleNetHandler(getHTTPServer(), getRequest(), getBuffer(), getProtocolVersion());
   }

   @Override
   protected java.nio.ByteBuffer createHelloResponse(final StreamBaseHTTPServer.SBHTTPConnection connection,
         final ChannelBuffer buffer) {
      // The header and fixed fields take 20 bytes (4 length, 2 type, 2 flags and three 4-byte
      // ints), which leaves 16 bytes for the connection id bytes.
      final ByteBuffer byteBuffer = ByteBufferUtils.allocate(36);
      // Matching the incoming buffer's byte order lets the client decode each field in its own
      // order.
      byteBuffer.order(buffer.order());
      byteBuffer.putInt(36);
      // packet type
      byteBuffer.putShort((short) 1);
      // flags
      byteBuffer.putShort((short) 0);
      byteBuffer.putInt(getProtocolVersion());
      byteBuffer.putInt(connection.getClientType());
      byteBuffer.putInt(getHTTPServer().getServer().getLeadershipStatus().toInt());
      byteBuffer.put(connection.getConnectionId().getBytes());
      // flip sets the limit to the bytes written and the position to 0, so the caller reads the
      // reply from its start.
      byteBuffer.flip();
      return byteBuffer;
   }

   /**
    * Absolute reads relative to currentPosition leave the buffer's position untouched, and the
    * flags read at offset 6 are ignored. After the check, the returned type is always 1.
    */
   @Override
   protected int readHeaderPacket(final int currentPosition, final ChannelBuffer buffer)
         throws NotSupportedException {
      // packet type should get read here, and then flags, and then validated.
      final short packetType = buffer.getShort(currentPosition + 4);
      // flags
      buffer.getShort(currentPosition + 6);
      if (packetType != 1) {
         throw new NotSupportedException(Msg.format("Invalid packet type: {0}", packetType));
      }
      return packetType;
   }
}
