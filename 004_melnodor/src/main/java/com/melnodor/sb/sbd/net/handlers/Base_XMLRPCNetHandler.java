/*
 * Base for XML-RPC request handlers, which wait for a body of the size declared in the
 * content-length header; once that many bytes are buffered, needMoreData attaches the buffer as
 * the request body.
 */
package com.melnodor.sb.sbd.net.handlers;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.sbd.net.ChannelBuffer;
import com.melnodor.sb.sbd.net.HttpRequestMessage;
import com.melnodor.sb.sbd.net.StreamBaseHTTPServer;
import com.melnodor.sb.util.Msg;

public abstract class Base_XMLRPCNetHandler extends Base_NetHandler {
	private final int bodyLength;
	
	public Base_XMLRPCNetHandler(final StreamBaseHTTPServer httpServer, final HttpRequestMessage request,
								 final ChannelBuffer readBuffer, final int protocol) throws StreamBaseException {
        super(httpServer, request, readBuffer, protocol);
        final String contentLength = request.getHeader("content-length");
        if (contentLength==null) {
            // A request without a content-length header fails construction with a
            // StreamBaseException.
            throw new StreamBaseException(Msg.format("Expected header: content-length not found in request for method: {0}",
                                                     getName()));
        }
	    // A non-numeric header value throws NumberFormatException from Integer.parseInt.
	    bodyLength = Integer.parseInt(contentLength);
	}

    @Override
    public String getName() {
        return "XMLRPC";
    }
    
    @Override
    public boolean needMoreData() {
        // An oversized declared body is rejected before any waiting for its bytes.
        checkMaxPacketLength(bodyLength);
        final ChannelBuffer buffer = getBuffer();
        if (buffer.remaining()>=bodyLength) {
            getRequest().setBody(buffer);
            return false;
        } 
        return true;
    }
}
