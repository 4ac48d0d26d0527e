/*
 * Exception raised when enqueue is disabled on a stream; its message names the connection id and
 * the stream path.
 */
package com.melnodor.sb.sbd;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.util.ByteString;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;

public class EnqueueDisabledException extends StreamBaseException
{

	public EnqueueDisabledException(Path stream, ByteString connectionId)
	{
		super(Msg.format("ConnectionId {0}, Enqueue disabled on stream: {1}", connectionId, stream));
	}
}
