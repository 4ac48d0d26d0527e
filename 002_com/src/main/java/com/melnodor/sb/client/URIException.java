package com.melnodor.sb.client;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.util.Msg;

/**
 * URI exception.
 */
public class URIException extends StreamBaseException
{

	/**
	 * Creates a URI exception.
	 * 
	 * @param a_uri the offending URI
	 * @param a_reason reason the URI was rejected
	 */
	public URIException(String a_uri, String a_reason)
	{
		// Reason first, then the quoted URI, e.g. reason "bad port" and URI "h:x" give: bad port:
		// "h:x".
		super(Msg.format("{0}: \"{1}\"", a_reason, a_uri));
	}

}
