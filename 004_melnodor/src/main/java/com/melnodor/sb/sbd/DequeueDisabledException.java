/*
 * Exception raised when dequeue is disabled on a stream, with a message naming the connection id
 * and the stream path.
 */
package com.melnodor.sb.sbd;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.util.ByteString;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;

public class DequeueDisabledException extends StreamBaseException
{
	public DequeueDisabledException(Path stream, ByteString connectionId)
	{
		super(Msg.format("Connection {0}, Dequeue disabled on stream: {1}", connectionId, stream));
	}
}
