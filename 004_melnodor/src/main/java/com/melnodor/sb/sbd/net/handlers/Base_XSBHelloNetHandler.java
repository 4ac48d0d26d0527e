/*
 * Runs the opening handshake of a binary connection in two stages. The first process call answers
 * the HTTP request: it compares the protocol header with the handler's version, and on mismatch
 * writes a forbidden response and throws. On a match it writes an OK response whose content type
 * names the native byte order. The second call parses the hello packet, fills in connection state,
 * writes the subclass's hello response, and returns newTupleHandler's handler for all later data.
 * needMoreData returns false before the header stage so that stage runs with no body, and
 * afterwards it waits for one complete length-prefixed packet.
 */
package com.melnodor.sb.sbd.net.handlers;

import com.melnodor.sb.NotSupportedException;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.packet.Protocol;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.sbd.DequeueContext;
import com.melnodor.sb.sbd.net.ChannelBuffer;
import com.melnodor.sb.sbd.net.HttpRequestMessage;
import com.melnodor.sb.sbd.net.HttpResponseMessage;
import com.melnodor.sb.sbd.net.NetServer;
import com.melnodor.sb.sbd.net.StreamBaseHTTPServer;
import com.melnodor.sb.util.ByteString;
import com.melnodor.sb.util.Msg;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Base_XSBHelloNetHandler extends Base_BinaryNetHandler {
	private static final Logger logger = LoggerFactory.getLogger(new Object(){}.getClass().getEnclosingClass());
	
	/**
	 * Stays false until processHeader returns normally; both needMoreData and process switch on
	 * it.
	 */
	private boolean processedHTTPHeader = false;
	/**
	 * Set by needMoreData and used by process to move past the hello packet.
	 */
	private int packetLength;
	

	public Base_XSBHelloNetHandler(final StreamBaseHTTPServer httpServer, final HttpRequestMessage request,
	                               final ChannelBuffer readBuffer, final int client) throws StreamBaseException {
		super(httpServer, request, readBuffer, client);
		// The hello packet is framed by its own length, so a content-length header fails
		// construction.
		if (request.getHeader("content-length")!=null) {
		    throw new StreamBaseException(Msg.format("Unexpected content-length {0} found in header for method: {1}",
		                                             request.getHeader("content-length"), getName()));
		}
		getBuffer().clear();
	}

    @Override
    public String getName() {
        return "X-SB";
    }

    @Override
    public boolean needMoreData() {
    	// The header stage reads no body bytes, so process may run at once.
    	if (!processedHTTPHeader) return false;
    	
        final ChannelBuffer buffer = getBuffer();
        int currentPosition = buffer.position();
        // 8 bytes are needed before the length at offset 0 can be read.
        if (8  > buffer.remaining()) {
            buffer.compactExpand(8);
            if (logger.isTraceEnabled()) {
                logger.trace("Need more data not enough to read header: buf: {}",buffer);
            }
            return true;
        }

        packetLength = buffer.getInt(currentPosition+0);

        checkMaxPacketLength(packetLength);

        buffer.compactExpand(packetLength);
        
        // A packet length of 64 with only 30 bytes buffered returns true and waits for more.
        if (buffer.remaining() < packetLength) return true;

        return false;
    }

    @Override
    public NetServer.MessageHandler process(final NetServer.Connection connection) throws IOException, StreamBaseException {
        if (!processedHTTPHeader) {
            final NetServer.MessageHandler ret = processHeader(connection);
    		// If processHeader throws, the flag stays false.
    		processedHTTPHeader = true;
            return ret;
        } 
        final ChannelBuffer buffer = getBuffer();
        int currentPosition = buffer.position();
        try {
            processHello((StreamBaseHTTPServer.SBHTTPConnection) connection);
        } finally {
            // Runs even when processHello throws, so the position always moves past the full hello
            // packet by the length from needMoreData.
            buffer.position(currentPosition+packetLength);
        }
        return newTupleHandler();
    }

    protected NetServer.MessageHandler processHeader(final NetServer.Connection connection) throws IOException, StreamBaseException {
    	final HttpResponseMessage response;
    	// The header text must equal the decimal string of the handler's version, for example "5"
    	// for version 5; a missing header never matches.
    	if (!getProtocolVersionString().equals(getRequest().getHeader("protocol"))) {
    		final String message = Msg.format("Invalid Client Protocol Version: \"{0}\", expected \"{1}\" from: {2}",
                    getRequest().getHeader("protocol"),
                    getProtocolVersionString(),
                    connection.channel().socket().getRemoteSocketAddress());
            
    		response = HttpResponseMessage.FORBIDDEN(message);
    		// The forbidden response is written before throwing so the client gets a reply.
    		connection.writeFully(response.createHeader());
    		throw new StreamBaseException(message);
    	} else {
    		response = HttpResponseMessage.OK(Msg.format("application/x-streambase-{0}-protocol",
    				ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN ? "big" : "little"),
    				"");
    	}

        connection.writeFully(response.createHeader());
        // Returning this makes the same handler receive the hello packet next.
        return this;
    }
    
    protected abstract int readHeaderPacket(int currentPosition, ChannelBuffer buffer) throws NotSupportedException;
    protected abstract ByteBuffer createHelloResponse(StreamBaseHTTPServer.SBHTTPConnection connection, ChannelBuffer buffer);
    protected abstract NetServer.MessageHandler newTupleHandler() throws StreamBaseException;

    protected void processHello(final StreamBaseHTTPServer.SBHTTPConnection connection) throws StreamBaseException, IOException {
        final ChannelBuffer buffer = getBuffer();
        int currentPosition = buffer.position();
        
        final int packetType = readHeaderPacket(currentPosition, buffer);
        // Body fields sit at fixed offsets after the 8-byte header: version at 0, client type at
        // 4, leadership status at 8, connection id at 12 to 27.
        currentPosition += 8;

        if (logger.isTraceEnabled()) logger.trace("PacketType: {}: {}",packetType, getBuffer());
        
        // validate protocol version
        final int protocolVersion = buffer.getInt(currentPosition+0);
        // A version that differs from the handler's fails the hello, reporting both versions by
        // name.
        if (protocolVersion != getProtocolVersion()) {
            throw new StreamBaseException(Msg.format("Invalid client protocol; got version {0}, expected version {1}",
                    Protocol.idToName(protocolVersion), Protocol.idToName(getProtocolVersion())));
        }

        // TODO: Change to a short value
        final int clientType = buffer.getInt(currentPosition+4);
        connection.setClientType(clientType);

        final int leadershipStatus = buffer.getInt(currentPosition+8);

        // an all-zero connection id means the client sent none
        final byte helloConnId[] = new byte[16];
        // Moving the position allows a bulk read of the 16 id bytes; afterwards the position is at
        // offset 28, and process later resets it.
        buffer.position(currentPosition+12);
        buffer.get(helloConnId);
        boolean hasConnId = false;
        for (byte b : helloConnId) { 
            if (b != 0x00) {
                hasConnId = true;
                break;
            }
        }

        if (hasConnId) {
            connection.updateConnectionId(new ByteString(helloConnId));
        }

        // The version and basic auth are set on the connection before createConnectionHandle runs.
        connection.setProtocolVersion(getProtocolVersion());
        connection.setBasicAuth(getRequest().getBasicAuth());

        // Create the basis for any requests originating from this connection
        connection.createConnectionHandle();

        if (logger.isTraceEnabled()) {
            logger.trace("Hello: protocol: {} clientType: {} leadershipStatus: {} connectionId: {}", 
                         protocolVersion, connection.getClientType(), leadershipStatus, connection.getConnectionId());
        }

        // write out the Hello response
        if (logger.isTraceEnabled()) {
            logger.trace("Sending hello");
        }
        
        // The subclass builds the reply and also receives the buffer, which is positioned after
        // the connection id.
        connection.writeFully(createHelloResponse(connection, buffer));
    }

	public DequeueContext newDequeueContext(final int txSize) {
		// The transmit size is forwarded as the context's first parameter, with a fixed 32 and the
		// configured mailbox timeout.
		return new DequeueContext(txSize, 32,
								  CompilerProperties.getInstance().HTTP_SERVER.DEQUEUE_MAILBOX_TIMEOUT);
	}

 }
