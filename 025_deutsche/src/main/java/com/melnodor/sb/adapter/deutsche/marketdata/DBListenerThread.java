/*
 * Lets callers read the queued-work count and ask worker threads to stop.
 */
package com.melnodor.sb.adapter.deutsche.marketdata;

public interface DBListenerThread  {

	int size();

	void shouldStop();

}
