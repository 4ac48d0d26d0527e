package com.melnodor.sb.util;

/**
 * A version of java.lang.Thread which gathers exceptions and
 * re-throws them at the join() point
 */
public abstract class RaiseExceptionThread implements Runnable
{
    /**
     * Written only by the worker thread in run(). It is read after join(); when the thread has
     * terminated, join() makes the write visible here without volatile.
     */
    private Throwable _caught_exception = null;
    private Thread _thread;

    protected RaiseExceptionThread()
    {
        // The wrapped Thread runs this object's run(), so the object is itself the Runnable and
        // owns the real thread.
        _thread = new Thread(this);
    }
    protected RaiseExceptionThread(String name)
    {
        _thread = new Thread(this, name);
    }

    /**
     * Implement the body of the thread here.  Any throwable
     * thrown by this method will be re-thrown as an
     * UncaughtException by the enclosing join() call.
     */
    public abstract void runmethod() throws Throwable;

    /**
     * Catches every Throwable, including Errors, so nothing reaches the thread's
     * uncaught-exception handler. The failure is reported only through a later join() call.
     */
    public final void run()
    {
        try {
            runmethod();
        }
        catch (Throwable t) {
            _caught_exception = t;
	}
    }

    //
    // These are simple delegated implementations of the java.lang.Thread
    // API, except where join() re-throws anything toss out of runmethod
    public final void checkAccess() { _thread.checkAccess(); }
    public final void start() { _thread.start(); }
    public final void interrupt() { _thread.interrupt(); }
    public final boolean isInterrupted() { return _thread.isInterrupted(); }
    public final boolean isAlive() { return _thread.isAlive(); }
    public final void setPriority(int newPriority) { _thread.setPriority(newPriority); }
    public final int getPriority() { return _thread.getPriority(); }
    public final void setName(String name) { _thread.setName(name); }
    public final String getName() { return _thread.getName(); }
    /**
     * If the wait times out while the thread is still running, a failure that happens afterwards
     * is not reported by this call.
     */
    public final void join(long millis) throws InterruptedException, UncaughtException
    {
        _thread.join(millis);
        if (_caught_exception != null) {
            // The message is copied from the cause and may be null.
            throw new UncaughtException(_caught_exception.getMessage(), _caught_exception);
	}
    }
    public final void join(long millis, int nanos) throws InterruptedException, UncaughtException
    {
        _thread.join(millis, nanos);
        if (_caught_exception != null) {
            throw new UncaughtException(_caught_exception.getMessage(), _caught_exception);
	}
    }
    public final void join() throws InterruptedException, UncaughtException
    {
        _thread.join();
        if (_caught_exception != null) {
            throw new UncaughtException(_caught_exception.getMessage(), _caught_exception);
	}
    }
    public final void setDaemon(boolean on) { _thread.setDaemon(on); }
    public final boolean isDaemon() { return _thread.isDaemon(); }
    public String toString() { return _thread.toString(); }
}
