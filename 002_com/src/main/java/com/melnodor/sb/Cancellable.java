package com.melnodor.sb;

/**
 * Something scheduled that can still be called off, such as a task to run after a delay.
 */
public interface Cancellable {
    /**
     * Stops the task from running if it has not run yet.
     */
    void cancel();
}
