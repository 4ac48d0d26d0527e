package com.melnodor.sb.adapter.bidirectionalsocket.common;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;

/**
 * Interface definition defining the methods that read adapters need to implement.
 */
public interface ISocketReaderHandler extends ISocketHandler {

	public abstract void sendDataOutput(Tuple tuple) throws StreamBaseException;

	public abstract Schema getOutputSchema();

	/**
	 * Schema the read transformer decodes incoming bytes into.
	 */
	public abstract Schema getUserOutputSchema();
	
}
