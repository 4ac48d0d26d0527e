package com.melnodor.sb.jdbc;

import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Msg;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Background thread used to time out after the JDBC timeout if the task hangs.
 */
public class JDBCRunner extends Thread {

    static final String TIMEOUT_ERROR = "Timeout error";
    private JDBCRunnable r;
    /**
     * Counted down exactly once, after the task finishes, whether it returned or threw.
     */
    private volatile CountDownLatch latch = new CountDownLatch(1);
    private volatile Throwable e;
    /**
     * Used only to number thread names.
     */
    private static long id = 0;
    
    public JDBCRunner(JDBCRunnable r) {
        super("JDBC Background: " + (++id));
        this.r  = r;
    }
    
    public void run() {
        try {
            e = null;
            r.run();
        }
        catch (Throwable e) {
            this.e = e;
        }
        latch.countDown();
    }

    public Throwable getThrownException() {
        return e;
    }

    public CountDownLatch getLatch() {
        return latch;
    }

    /**
     * Run the given runnable task in a background thread, throwing a compile exception with the given text
     * if it takes more than the given timeout.  If the task exceeds the timeout, it is interrupted.
     * @param timeout number of milliseconds to wait for the task
     * @param errMsg what to say when the task times out; if null, TIMEOUT_ERROR is used
     * @param compileError what to say when throwing a compile exception for any other error
     * @param r task to run
     * @throws TypecheckException if the task times out or fails for any other reason
     */
    public static void background(long timeout, String errMsg, 
                                  String compileError, JDBCRunnable r) throws TypecheckException {
        JDBCRunner b = new JDBCRunner(r);
        Msg.debug("background with timeout {0}", timeout);
        b.start();
        try {
            // await returns false on timeout. The task is then interrupted but not waited for, so
            // it may keep running after the exception is thrown.
            if (!b.getLatch().await(timeout, TimeUnit.MILLISECONDS)) {
                Msg.debug("Background task timed out");
                try {
                    b.interrupt();
                    Msg.debug("interrupted background thread");
                }
                catch (Throwable t) {
                    Msg.error("Error interrupting JDBC background thread", t);
                }
                errMsg = errMsg == null ? TIMEOUT_ERROR  : errMsg;
                Msg.debug("throwing: " + errMsg);
                throw new TypecheckException(errMsg);
            }
            Msg.debug("Background task completed normally");
        }
        catch (InterruptedException e) {
            // The calling thread was interrupted while waiting, and the background task is left
            // running.
            throw new TypecheckException(e);
        }
        Throwable e = b.getThrownException();
        if (e != null) {
            if (Msg.debug()) {
                Msg.error(e);
            }
            // A TypecheckException from the task is rethrown unchanged, keeping its message. Any
            // other failure is wrapped, with compileError as the message when it is given.
            if (e instanceof TypecheckException) {
                throw (TypecheckException)e;
            }
            if (compileError == null) {
                throw new TypecheckException(e);
            }
            throw new TypecheckException(compileError, e);
        }
    }

}
