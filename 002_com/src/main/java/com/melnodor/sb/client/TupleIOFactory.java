package com.melnodor.sb.client;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.util.Msg;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.UnresolvedAddressException;

/**
 * Creates an appropriate tuple IO based on the security requirement implied by
 * the URI
 */
public class TupleIOFactory
{

	public static TupleIO makeTupleIO(StreamBaseURI uri, long openTimeout, long readTimeout, boolean haMode) throws IOException, StreamBaseException
	{
		// The host is resolved before any socket is created, so an unresolvable name throws the
		// unchecked UnresolvedAddressException here.
		Msg.debug("SSL URI? {0}", Boolean.valueOf(uri.isSSL()));

		// Target url could be unresolvable. In which case, generate a
		// stock error
		InetSocketAddress addr = new InetSocketAddress(uri.getHost(), uri.getPort());

		if (addr.isUnresolved())
		{
			throw new UnresolvedAddressException();
		}
		
		if (!uri.isSSL())
		{
			return new SocketChannelWrapper(uri.getHost(), uri.getPort(), openTimeout, readTimeout, haMode);
		}
		else
		{
			// The SSL wrapper receives only the URI, so openTimeout, readTimeout and haMode apply
			// only to plain sockets.
			return new SSLSocketWrapper(uri);
		}

	}

}
