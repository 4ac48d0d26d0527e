package com.melnodor.sb.client;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * API for reading and writing tuple data over a connection to a server.
 */
public interface TupleIO extends java.io.Closeable
{
	/**
	 * Closes the TupleIO and releases internal resources.
	 * 
	 * @throws IOException Some sort of error occured
	 */
	public void close() throws IOException;

	/**
	 * Writes all the remaining contents of buff to the peer.
	 * 
	 * @param buff buffer to send
	 * @throws EOFException Socket is closed
	 * @throws EOFException Unexpected end of socket
	 * @throws IOException Some sort of error occured
	 */
	public void writeFully(ByteBuffer buff) throws IOException;

	/**
	 * Read data into buffer..
	 * 
	 * @param buff
	 * @param timeoutMillis
	 *          -1 is blocking operation, 0 is no delay, >1 is the timeout delay
	 * @return Number of bytes read from stream, possibly zero 
	 * @throws EOFException Socket is closed
	 * @throws EOFException Unexpected end of socket
	 * @throws IOException Some sort of error occured
	 */
	public int read(ByteBuffer buff, long timeoutMillis) throws IOException;

	/**
	 * Check to see if the tuple IO is open, if not throw EOFException
	 * 
	 * @throws EOFException
	 *           TupleIO is not in an open state
	 */
	public void checkOpen() throws EOFException;
}
