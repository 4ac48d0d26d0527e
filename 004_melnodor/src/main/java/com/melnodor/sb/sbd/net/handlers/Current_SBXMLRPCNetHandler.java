/*
 * Answers one XML-RPC request and then ends the exchange. process compares the protocol header
 * with the handler's version. On a mismatch it logs a warning that includes the remote address and
 * builds a fault response with error code 1. On a match it passes the remote address, protocol,
 * path, connectionId header, body and basic auth to the HTTP server's XML-RPC processing. Either
 * result is written as a text/xml OK response with an explicit length, and returning null lets the
 * connection close; an XmlRpcException is rethrown wrapped in a StreamBaseException.
 */
package com.melnodor.sb.sbd.net.handlers;

import com.melnodor.org.apache.xmlrpc.XmlRpcException;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.packet.Protocol;
import com.melnodor.sb.sbd.net.ChannelBuffer;
import com.melnodor.sb.sbd.net.HttpRequestMessage;
import com.melnodor.sb.sbd.net.HttpResponseMessage;
import com.melnodor.sb.sbd.net.NetServer;
import com.melnodor.sb.sbd.net.StreamBaseHTTPServer;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Version;
import com.melnodor.sb.xmlrpc.XmlRpcManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;

public class Current_SBXMLRPCNetHandler extends Base_XMLRPCNetHandler {
	private static final Logger logger = LoggerFactory.getLogger(new Object(){}.getClass().getEnclosingClass());
	
	/**
	 * Leaves the buffer untouched after needMoreData attaches it as the request body, because the
	 * lifecycle calls shrink before process reads that body.
	 */
	@Override
	public void shrink() {
		// no-op
	}

    public Current_SBXMLRPCNetHandler(final StreamBaseHTTPServer httpServer, final HttpRequestMessage request,
                                      final ChannelBuffer readBuffer, final int protocol) throws StreamBaseException {
        super(httpServer, request, readBuffer, protocol);
	}

	public NetServer.MessageHandler process(final NetServer.Connection connection) throws IOException, StreamBaseException {
		if (logger.isTraceEnabled()) logger.trace("POST.processBody");

        final HttpResponseMessage response = new HttpResponseMessage();
        final HttpRequestMessage request = getRequest();
        // The credentials are forwarded unchanged to the XML-RPC processing.
        final String[] basicAuth = request.getBasicAuth();
        // Holds three entries: index 0 is the request method, index 1 the error code, index 2 the
        // response text.
        final String[] xmlResponse;

        try {
            // Check the client protocol ...
            final String clientProtocol = request.getHeader("protocol");
            final String protocolVersionString = getProtocolVersionString();
            // A missing protocol header is null and takes the mismatch path.
            if (!protocolVersionString.equals(clientProtocol)) {
                final int errorCode = 1;
                final String serverMsg = Msg.format("Invalid client protocol from {0}; got version {1}, expected version {2}",
                                                    connection.getRemoteAddress(),
                                                    Protocol.idToName(clientProtocol),
                                                    Protocol.idToName(protocolVersionString));
                logger.warn(serverMsg);
                // Unlike the server log line, the message sent to the client omits the remote
                // address.
                final String clientMsg = Msg.format("Invalid client protocol; got version {0}, expected version {1}",
                        Protocol.idToName(clientProtocol),
                        Protocol.idToName(protocolVersionString));
                final String faultString = XmlRpcManager.createFaultString(clientMsg, errorCode);
                // TODO: The request method and data maybe should be filled in properly.
                xmlResponse = new String[] { "", String.valueOf(errorCode), faultString };
            } else {
                if (logger.isDebugEnabled()) {
                	logger.debug(Msg.format("XMLRPC: path={0}, source addr={1}, request method={2}",
                						request.getPath(), connection.getRemoteAddress(), request.getMethod()));
                }
                if (logger.isTraceEnabled()) {
                	logger.trace(Msg.format("XMLRPC: request body={0}",request.getBody().asString()));
                }
                // Only an InetSocketAddress yields an IP address; any other address type passes
                // null.
                final InetSocketAddress isa = connection.getRemoteAddress() instanceof InetSocketAddress ? 
                		                      (InetSocketAddress) connection.getRemoteAddress() : null;
                // The connectionId header defaults to an empty string, and the body is passed as
                // null when no bytes remain.
                xmlResponse = getHTTPServer().processXmlRpcRequest(isa == null ? null : isa.getAddress(),
                												   clientProtocol, request.getPath(),
                                             					   request.getHeader("connectionId",""),
                                             					   request.getBody().hasRemaining() ? 
                                             							new InputSource(request.getBody().asInputStream()) :
                                             							null, basicAuth);
            }

            if (logger.isTraceEnabled()){
                logger.trace("requestMethod: {}", xmlResponse[0]);
                logger.trace("errorCode: {}", xmlResponse[1]);
                logger.trace("responseText: {}", xmlResponse[2]);
            }

            response.setBody(Util.stringToByteBuffer(xmlResponse[2]));
            response.addHeader("Server","StreamBase/"+Version.VERSION_STRING);
            // The length is taken from the encoded body buffer after setBody, so it counts bytes,
            // not characters.
            response.addHeader("Content-Length",String.valueOf(response.getBody().remaining()));
            response.addHeader("Content-Type", "text/xml");
            // The connection is closed once the reply is written, as HTTP/1.1 requires saying.
            response.addHeader("Connection", "close");
            // OK is sent even for a protocol mismatch; the failure is carried inside the fault
            // text.
            response.setResponseCode(HttpURLConnection.HTTP_OK);
            writeResponse(connection, response);

            // The request is complete
            return null;
        } catch (final XmlRpcException e) {
            // TODO: Jakarta XmlRpcExceptions wrap other exceptions inside them.  
            //       Do we need to unwrap them?
            throw new StreamBaseException(e);
        }
    }

    private void writeResponse(final NetServer.Connection connection, final HttpResponseMessage response) throws IOException {
        // The header must go out before the body; both writes use writeFully.
        connection.writeFully(response.createHeader());
        connection.writeFully(response.getBody());
        if (logger.isTraceEnabled()) logger.trace("Done writing");
    }
    
}
