package com.melnodor.sb.adapter.logger;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.util.Msg;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 
 * The async logger thread used by {@link Log}. The thread will poll messages
 * from the {@link LogItem} queue and write those to logger.
 *
 */
public class AsyncLogger extends Thread implements Operator.SharedObject {

	private final int poolIntervalMS = 250;
	private LinkedBlockingQueue<LogItem> logQueue = new LinkedBlockingQueue<>();

	public AsyncLogger() {
		setName("AsyncLogger");
	}

	/**
	 * Gets the queue to place {@link LogItem} into for logging messages
	 * 
	 * @return the queue used to poll log items from
	 */
	public LinkedBlockingQueue<LogItem> getAsyncLogQueue() {
		return logQueue;
	}

	/**
	 * Return the current queue size
	 * 
	 * @return the current size of the queue holding messages to be logged
	 */
	public int size() {
		return logQueue.size();
	}

	@Override
	public void run() {
		Msg.debug("Async logger thread starting");

		while (true) {
			LogItem li = null;
			try {
				// Waits at most 250 ms; a null result only means nothing arrived, and the loop
				// polls again.
				li = logQueue.poll(this.poolIntervalMS, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				// we'll just brush this off
			}

			// not necessarily a problem, just nothing to log
			if (li == null)
				continue;

			// then we must be shutting down
			if (li.op == null) {
				// Only the no-argument LogItem has a null op; shutdownObject queues it as the stop
				// marker, and items behind it are not written.
				Msg.debug("Async logger thread exiting");
				return;
			}

			try {
				// Only the CSV path uses expressionMessage; JSON ignores it.
				if (li.op.getLoggerFormatType() == Log.LoggerFormatType.CSV) {
					try {
						li.op.logFormatCSV(li.op, li.tuple, li.expressionMessage, li.level);
					} catch (CloneNotSupportedException e) {
						li.op.getlogger().error(String.format("Error cloning inbound tuple: '%s'", li.tuple.toString(true)));
					}
				} else {
					li.op.logFormatJSON(li.op, li.tuple, li.level);
				}
			} catch (StreamBaseException e) {
				// Failures are reported through the item's own logger and the loop goes on to the
				// next item.
				li.op.getlogger().debug(li.op.getName(), e);
				li.op.getlogger()
						.warn(Msg.format("{0}: problem committing log: {1}", li.op.getName(), e.getMessage()));
			} catch (CloneNotSupportedException e) {
				li.op.getlogger().error(String.format("Error cloning inbound tuple: '%s'", li.tuple.toString(true)));
			}

		}
	}

	public void suspendObject() {
	}

	public void resumeObject() {
	}

	public void startObject() {
		// A Thread can be started once; a second call throws IllegalThreadStateException.
		start();
	}

	public void shutdownObject() throws StreamBaseException {
		// let the thread know we want to shutdown
		logQueue.add(new LogItem());

		// Allows up to 100 sleeps of 100 ms, about 10 seconds, for the queue to drain before
		// warning.
		int wait = 100;
		while (!logQueue.isEmpty()) {
			if (wait-- != 0) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
				continue;
			}

			Msg.warn(Msg.format("Async logger thread exited with {0} entries remaing", logQueue.size()));
			break;
		}

		Msg.debug("joining Async logger thread");
		try {
			// Waits at most one second; returns even if the thread is still running.
			this.join(1000);
		} catch (InterruptedException e) {
			Msg.debug("Exception while joining Async logger thread", e);
		}

		Msg.debug("joined Async logger thread");

	}
}
