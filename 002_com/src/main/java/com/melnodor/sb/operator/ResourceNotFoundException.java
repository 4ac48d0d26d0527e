package com.melnodor.sb.operator;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.util.Msg;

public class ResourceNotFoundException extends StreamBaseException
{
	/**
	 * @param name the path of the requested resource file within the application or module
	 */
	public ResourceNotFoundException(String name)
    {
	    // The message quotes the requested path exactly as it was given.
	    super(Msg.format("Resource \"{0}\" cannot be found", name));
    }
}
