/*
 * Signals that a dequeue buffer is too small for the pending tuples, and carries the size the
 * thrower reports as required.
 */
package com.melnodor.sb.sbd;

import com.melnodor.sb.StreamBaseException;

public class DequeueBufferTooSmallException extends StreamBaseException
{
	private int requiredSize;

	public DequeueBufferTooSmallException(String msg, int requiredSize) 
	{
		super(msg);
		this.requiredSize = requiredSize;
	}
	
	public DequeueBufferTooSmallException(String msg, int requiredSize, Throwable cause) 
	{
		super(msg, cause);
		this.requiredSize = requiredSize;
	}
	
	public int getRequiredSize()
	{
		return requiredSize;
	}
}
