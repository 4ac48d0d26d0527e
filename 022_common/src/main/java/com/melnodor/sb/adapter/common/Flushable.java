package com.melnodor.sb.adapter.common;

import java.io.IOException;

/**
 * Interface used by the file adapters in order to flush
 * the output stream.
 * 
 * 
 */

public interface Flushable {
	/**
	 * Called by FlushTask from a Timer thread, so it can run alongside whatever thread is writing.
	 */
	public void flush() throws IOException;
}
