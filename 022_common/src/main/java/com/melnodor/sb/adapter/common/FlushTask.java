package com.melnodor.sb.adapter.common;

import com.melnodor.sb.util.Msg;

import java.io.IOException;
import java.util.TimerTask;

/**
 * TimerTask to flush the contents of a writer.
 * 
 * 
 */
public class FlushTask extends TimerTask {


	/**
	 * Volatile so that clearing the reference in cancel is seen by the timer thread that runs this
	 * task.
	 */
	private volatile Flushable writer;
	
	public FlushTask(Flushable writer) {
		this.writer = writer;
	}


	@Override
	public void run() {

		// Read once into a local so the null check and the flush act on the same writer even if
		// cancel runs in between.
		Flushable w =  writer;
		if (w != null) {
			try {
				w.flush();
			} catch (IOException ioe) {
				// The IOException is logged and not rethrown, because an exception escaping a
				// TimerTask ends the Timer's thread.
				Msg.error(ioe);
			}
		}
	}

	@Override
	public boolean cancel() {
		// clear reference to the writer as soon as possible
		writer = null;
		return super.cancel();
	}

}
