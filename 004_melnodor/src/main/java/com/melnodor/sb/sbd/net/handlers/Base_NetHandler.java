package com.melnodor.sb.sbd.net.handlers;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.sbd.net.ChannelBuffer;
import com.melnodor.sb.sbd.net.HttpRequestMessage;
import com.melnodor.sb.sbd.net.NetServer;
import com.melnodor.sb.sbd.net.StreamBaseHTTPServer;
import com.melnodor.sb.util.Msg;

import java.io.IOException;
import java.nio.channels.ReadableByteChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parent of all protocol handlers!
 * <br/><br/>
 * Lifecycle of an NetHandler:<br/>
 * <ul>
 * <li>New HttpRequest (HTTP_CLOSE was requested)</li>
 * <li>loop while needMoreData:</li>
 * <ul>
 * <li>getBuffer()</li>
 * <li>read(channel)</li>
 * <li>needMoreData?</li>
 * <li>shrink()</li>
 * </ul>
 * <li>process(connection)</li>
 * <li>(handler returned by process)</li>
 * </ul>
 *
 */
public abstract class Base_NetHandler implements NetServer.MessageHandler {
    /**
     * The anonymous class's enclosing class resolves to Base_NetHandler itself, so this line names
     * the right class without spelling it out. Each subclass declares its own logger the same way.
     */
    private static final Logger logger = LoggerFactory.getLogger(new Object(){}.getClass().getEnclosingClass());

    private final HttpRequestMessage request;
    private final ChannelBuffer buffer;
	private final StreamBaseHTTPServer server;
	private final int protocolVersion;
	private final String protocolVersionString;

    /**
     * Only constructor.
     * 
     * @param server the StreamBaseHTTPServer running this service
     * @param request the Request that causes this service to be selected
     */
    public Base_NetHandler(final StreamBaseHTTPServer server, final HttpRequestMessage request,
            final ChannelBuffer buffer, final int protocolVersion) throws StreamBaseException {
    	this.server = server;
    	this.request = request;
    	this.protocolVersion = protocolVersion;
    	// Cached once so that comparisons against the "protocol" request header do not reformat
    	// the number on every request.
    	this.protocolVersionString = String.valueOf(protocolVersion);
		this.buffer = buffer;
	  	// The guard keeps the header collection from being read when trace logging is off.
	  	if (logger.isTraceEnabled()) {
	  		logger.trace("Request: {} {} {} headers: {}", 
	  					 request.getMethod(),request.getPath(),request.getProtocol(),
	  					 request.getHeaders());
	  	}
    }
    
    /**
     * Process the input data from the request. Return read data can be found in {@link buffer}.
     * 
     * @param connection connection over which the handler communicates with the client
     * @return the MessageHandler that should be called next time there is data to be read. Return null if the request
     *         is complete and the connection may be closed.
     * @throws IOException if there is an error reading or writing from/to the given channel
     * @throws StreamBaseException if there is a StreamBase Error processing the data
     */
    public abstract NetServer.MessageHandler process(final NetServer.Connection connection) throws IOException, StreamBaseException;
    
    /**
     * Returns whatever readFrom reports for this read. It is called repeatedly until needMoreData
     * returns false.
     */
    public int read(ReadableByteChannel channel) throws IOException {
    	return buffer.readFrom(channel);
    }

    /**
     * Runs between reads in the lifecycle loop. Subclasses that hand the buffer on as a request
     * body override this to leave it untouched.
     */
    public void shrink() {
    	buffer.shrink();
    }
        
    protected HttpRequestMessage getRequest() {
    	return request;
    }

    public int getProtocolVersion() {
    	return protocolVersion;
    }

	protected String getProtocolVersionString() {
		return this.protocolVersionString;
	}

	protected ChannelBuffer getBuffer() {
        return buffer;
    }

	protected StreamBaseHTTPServer getHTTPServer() {
        return server;
    }
	
	/**
	 * This is the buffer's capacity, not the number of bytes it currently holds.
	 */
	public int getBufferSize() {
		return buffer.capacity();
	}
	
    /**
     * The limit is inclusive: a length equal to MAX_INPUT_PACKET_SIZE is accepted. Only an upper
     * bound is checked. A failure throws an unchecked IllegalArgumentException rather than a
     * StreamBaseException.
     */
    protected static void checkMaxPacketLength(final int packetLength) {
        if (packetLength>CompilerProperties.getInstance().SBD.MAX_INPUT_PACKET_SIZE) {
            final String msg = Msg.format("Maximum input packet size of {0,number,#} exceeded: {1,number,#}. " +
            		                      "This size can be set using the system property -D{2}",
            							  CompilerProperties.getInstance().SBD.MAX_INPUT_PACKET_SIZE,
            							  packetLength,
            							  "streambase.sbd.max-input-packet-size");
            // Logged here as well as thrown, so the limit and the property name appear in the
            // server log even if the caller drops the exception.
            logger.error(msg);
            throw new IllegalArgumentException(msg);
        }
    }
}
