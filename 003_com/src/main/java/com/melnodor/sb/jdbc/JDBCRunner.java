/*
 * Runs a JDBC task on a new, numbered thread and waits for it only up to a time limit, so a
 * hanging driver call cannot block the caller past the timeout. background starts the thread and
 * waits on the one-count latch that the thread releases when run ends. It then rethrows any
 * failure the task recorded as a TypecheckException.
 */
package com.melnodor.sb.jdbc;

import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Msg;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class JDBCRunner extends Thread
{
	static final String TIMEOUT_ERROR = "Timeout error";
	private JDBCRunnable r;
	/**
	 * Counted down only after e is set, so a caller that gets past the latch sees the task's
	 * outcome.
	 */
	private volatile CountDownLatch latch;
	private volatile Throwable e;

	private static long id = 0;

    public JDBCRunner(JDBCRunnable r)
    {
    	// Thread names carry a counter that all instances share.
    	super("JDBC Background: " + (++id));
    	this.latch =  new CountDownLatch(1);
    	this.r = r;
    }

    public void run()
    {
    	try
    	{
    		this.e = null;
    		this.r.run();
    	}
    	catch(Throwable e)
    	{
    		this.e = e;
    	}
    	this.latch.countDown();
    }

    public Throwable getThrownException()
    {
    	return this.e;
    }
    
    public CountDownLatch getLatch()
    {
    	return this.latch;
    }

    public static void background(long timeout, String timeoutErrorMessage, String errorMessage, JDBCRunnable r) throws TypecheckException
    {
    	JDBCRunner b = new JDBCRunner(r);
    	Msg.debug("background with timeout {0}",timeout);
		b.start();
		try
		{
			// A timeout of zero or less does not wait, so it succeeds only if the task has already
			// finished.
			if (!b.getLatch().await(timeout, TimeUnit.MILLISECONDS))
			{
				Msg.debug("Background task timed out");
				try
				{
					// Interrupting only asks the thread to stop; the thread may keep running after
					// the exception below is thrown.
					b.interrupt();
					Msg.debug("interrupted background thread");
				}
				catch (Throwable t)
				{
					Msg.error("Error interrupting JDBC background thread", t);
				}
				String timeoutMessage = (timeoutErrorMessage==null) ? TIMEOUT_ERROR : timeoutErrorMessage;
				Msg.debug("throwing: "+timeoutMessage);
				throw new TypecheckException(timeoutMessage);
			}
			else
			{
				Msg.debug("Background task completed normally");
			}
		}
		catch (InterruptedException e)
		{
			throw new TypecheckException(e);
		}
		Throwable e = b.getThrownException();
		if (e != null)
		{
			if (Msg.debug())
			{
				Msg.error(e);
			}
			// TypecheckExceptions pass through unchanged; any other failure is wrapped, with
			// errorMessage when one is given.
			if (e instanceof TypecheckException)
				throw (TypecheckException)e;
			else if (errorMessage == null)
				throw new TypecheckException(e);
			else
				throw new TypecheckException(errorMessage, e);
		}
    }
}
