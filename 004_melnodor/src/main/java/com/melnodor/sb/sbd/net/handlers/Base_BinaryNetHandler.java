/*
 * Abstract base for binary-protocol handlers: it passes construction straight to the common
 * handler base and adds one duty, building a dequeue context for a given buffer size.
 */
package com.melnodor.sb.sbd.net.handlers;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.sbd.DequeueContext;
import com.melnodor.sb.sbd.net.ChannelBuffer;
import com.melnodor.sb.sbd.net.HttpRequestMessage;
import com.melnodor.sb.sbd.net.StreamBaseHTTPServer;

/**
 * Base class for all Binary protocol request handlers.
 */
public abstract class Base_BinaryNetHandler extends Base_NetHandler {

    /**
     * Public constructor. 
     */
	public Base_BinaryNetHandler(final StreamBaseHTTPServer httpServer, final HttpRequestMessage request, 
								 final ChannelBuffer readBuffer, final int protocolVersion) throws StreamBaseException {
		super(httpServer, request, readBuffer, protocolVersion);
	}
	
	/**
	 * Subclasses choose how dequeued output is buffered; each implementation shown passes the size
	 * argument as the context's first parameter.
	 */
	public abstract DequeueContext newDequeueContext(final int bufferSize);
}
