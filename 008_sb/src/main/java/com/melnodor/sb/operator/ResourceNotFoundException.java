package com.melnodor.sb.operator;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.util.Msg;

/**
 * {@code ResourceNotFoundException} is thrown when a module item (e.g. a 
 * window calculator) is unable to locate or otherwise retrieve an application
 * resource.   
 * 
 */
public class ResourceNotFoundException extends StreamBaseException {

	/**
	 * Constructs a {@code ResourceNotFoundException} for the named resource.
	 * @param resource the name of the missing resource.
	 */
	public ResourceNotFoundException(final String resource) {
		// The name is quoted so that leading or trailing spaces are visible in the message.
		super(Msg.format("Resource \"{0}\" cannot be found", resource));
	}

	/**
	 * Constructs a {@code ResourceNotFoundException} for the named resource
	 * and the path that was searched.
	 * @param resource the name of the missing resource.
	 * @param resourcePath the path that was searched.
	 */
	public ResourceNotFoundException(final String resource, final String resourcePath) {
		// The searched path is included so the message shows where the lookup looked.
		super(Msg.format("Resource \"{0}\" cannot be found in: \"{1}\"", resource, resourcePath));
	}
}
