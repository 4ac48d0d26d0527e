package com.melnodor.sb.jdbc;

/**
 * A task to run in the background with a timeout.
 *
 */
public interface JDBCRunnable {

    /**
     * This may throw any exception. JDBCRunner captures it and rethrows it to the caller as a
     * TypecheckException.
     */
    void run() throws Exception;
}
